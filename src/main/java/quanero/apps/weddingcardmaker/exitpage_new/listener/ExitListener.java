/*
 * Two callbacks through which a caller learns whether something was confirmed or cancelled.
 */
package quanero.apps.weddingcardmaker.exitpage_new.listener;

public interface ExitListener {
    void onConfirm();
    void onCancel();
}
