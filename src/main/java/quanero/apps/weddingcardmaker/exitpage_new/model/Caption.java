/*
 * Serializable holder for one string value, which stays null until setValue is called.
 */
package quanero.apps.weddingcardmaker.exitpage_new.model;

import java.io.Serializable;

public class Caption implements Serializable {
    private String value;

    public String getValue() {
        return value;
    }


    public void setValue(String value) {
        this.value = value;
    }

}
