/*
 * Shows the images in a folder on external storage whose names contain square_ as a grid of square
 * cards in two columns, and handles their deletion. onCreateView fills imagePaths from the folder,
 * creates SquareAdapter only when at least one image matched, and prepares a delete confirmation
 * dialog. Tapping a card goes through ActionGate to ShareActivity and remembers the position, so
 * onActivityResult can remove it if ShareActivity reports a deletion. A long press starts delete
 * mode, in which taps build selectedPaths for the dialog to delete, and exitDeleteMode drops the
 * selection without deleting.
 */
package quanero.apps.weddingcardmaker.creations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;

import quanero.apps.weddingcardmaker.DensityUtils;
import quanero.apps.weddingcardmaker.MediaScanner;
import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.ShareActivity;
import quanero.apps.weddingcardmaker.comparator.FileDateComparator;
import quanero.apps.weddingcardmaker.ads.ActionGate;

public class SquareCreationsFragment extends Fragment {

    /**
     * Stays null when the folder holds no matching image, because onCreateView creates it only for
     * a non-empty list.
     */
    private SquareAdapter adapter;

    /**
     * imagePaths is the adapter's backing list of absolute paths; selectedPaths lists the paths
     * chosen in delete mode, turned back into positions with imagePaths.indexOf.
     */
    private ArrayList<String> imagePaths, selectedPaths = new ArrayList<>();
    public static SquareCreationsFragment newInstance() {
        return new SquareCreationsFragment();
    }
    private ImageButton deleteButton;
    private ImageView noImagesView;
    /**
     * While true, taps toggle selection rather than opening the share screen.
     */
    private boolean deleteMode;
    private Dialog deleteDialog;
    /**
     * Position handed to ShareActivity last; onActivityResult removes this entry when the image
     * was deleted there.
     */
    private int selectedIndex;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code used by startActivityForResult below;
        // ShareActivity.imageDeleted is a static flag set outside this class.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            if (data.getExtras() != null) {
                if (ShareActivity.imageDeleted){
                    try {
                        // Skips the removal when selectedIndex no longer fits the list, which
                        // would otherwise throw.
                        if (imagePaths.size() > selectedIndex) {
                            imagePaths.remove(selectedIndex);
                            adapter.notifyItemRemoved(selectedIndex);
                            // Rebinds the cards after the removed one so their click listeners
                            // pick up positions one lower.
                            adapter.notifyItemRangeChanged(selectedIndex, imagePaths.size());
                            if (imagePaths.size() == 0) {
                                if (noImagesView != null)
                                    noImagesView.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.square_display, container, false);

        try
        {
            noImagesView = rootView.findViewById(R.id.no_images);
            imagePaths = new ArrayList<>();
            deleteButton = rootView.findViewById(R.id.deleteImages);
            deleteButton.setVisibility(View.GONE);

            // mkdirs creates the folder when needed; listFiles may still yield null on a read
            // failure, and the check below tolerates that.
            String targetPath = Environment.getExternalStorageDirectory().toString() + "/WEDDING CARD MAKER";
            File targetDirectory = new File(targetPath);
            targetDirectory.mkdirs();

            File[] files = targetDirectory.listFiles();
            if (files != null && files.length > 0) {
                // Sorting happens before the filter, and the filtered list is reversed afterwards,
                // so cards appear in the reverse of FileDateComparator's order.
                Arrays.sort(files, FileDateComparator.INSTANCE);
                imagePaths.clear();
                for (File file : files) {
                    String fileName = file.getName();
                    // The extension test is case-sensitive and square_ may appear anywhere in the
                    // name: party_square_2.jpg is listed, while square_2.JPG and horizontal_2.png
                    // are not.
                    if (
                            (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".png")) &&
                            fileName.contains("square_")
                    ) {
                        imagePaths.add(file.getAbsolutePath());
                    }
                }
            }

            Collections.reverse(imagePaths);

            // When nothing matched, no adapter or layout manager is attached and noImagesView
            // keeps the visibility given in the layout.
            if (imagePaths.size()>0){
                noImagesView.setVisibility(View.GONE);
                adapter = new SquareAdapter();
                RecyclerView recyclerView = rootView.findViewById(R.id.square_grid);
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),2));
                ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
                recyclerView.setAdapter(adapter);
            }
            // One dialog per view, shown by the delete button and closed by its own yes and no
            // buttons.
            deleteDialog = new Dialog(Objects.requireNonNull(getActivity()));
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Removing the title bar
            deleteDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            deleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            deleteDialog.setContentView(R.layout.delete_conformation_dialog);
            deleteDialog.findViewById(R.id.delete_yes_button)
                    .setOnClickListener(view -> {
                        try {
                            boolean kept = false;
                            for (int i = 0; i < selectedPaths.size(); i++) {
                                // The index is looked up inside the loop because each removal
                                // shifts the rest: for [p, q, r] with p and r selected, p goes at
                                // 0 and r is then found at 1.
                                int removeIndex = imagePaths.indexOf(selectedPaths.get(i));
                                File dest = new File(selectedPaths.get(i));
                                // A path whose file no longer exists is still removed from the
                                // list; deletion and MediaScanner are skipped for it.
                                if (dest.exists()) {
                                    // A file that storage refuses to delete stays listed.
                                    if (!dest.delete()) {
                                        kept = true;
                                        continue;
                                    }
                                    // Runs only once the file was actually deleted.
                                    new MediaScanner(getActivity(), selectedPaths.get(i));
                                }
                                imagePaths.remove(removeIndex);
                                adapter.notifyItemRemoved(removeIndex);
                                adapter.notifyItemRangeChanged(removeIndex, imagePaths.size());
                            }
                            // The whole selection and delete mode end even when some deletes
                            // failed, so those files remain listed but unselected.
                            selectedPaths.clear();
                            Toast.makeText(getActivity(), kept ? "Some files could not be deleted." : "Files deleted successfully.", Toast.LENGTH_SHORT).show();
                            deleteMode = false;
                            deleteButton.setVisibility(View.GONE);
                            if (imagePaths.size() == 0) {
                                noImagesView.setVisibility(View.VISIBLE);
                            }
                            if (deleteDialog != null) {
                                if (deleteDialog.isShowing())
                                    deleteDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
            deleteDialog.findViewById(R.id.delete_no_button)
                    .setOnClickListener(view -> {
                        try {
                            if (deleteDialog != null) {
                                if (deleteDialog.isShowing())
                                    deleteDialog.dismiss();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
            // This button only becomes visible after a long press selects something, so the dialog
            // opens with a non-empty selection.
            deleteButton.setOnClickListener(view -> {
                try {
                    if (deleteDialog != null) {
                        if (!deleteDialog.isShowing())
                            deleteDialog.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });


        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return rootView;
    }

    /**
     * Returns false after undoing an active selection and true when delete mode was already off,
     * so callers can see whether anything was handled.
     */
    public boolean exitDeleteMode(){
        if (deleteMode) {
            try {

                for (String item :
                        selectedPaths) {
                    // The rebinds run later, after selectedPaths is cleared below, so each
                    // previously selected card loses its tick.
                    adapter.notifyItemChanged(imagePaths.indexOf(item));
                }
                selectedPaths.clear();
                deleteMode = false;
                deleteButton.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
        else
            return true;
    }

    /**
     * Adapter over imagePaths; every card shares one square size computed at construction.
     */
    private class SquareAdapter extends RecyclerView.Adapter<SquareViewHolder> {

        /**
         * Shared by every bound card, so one size applies across the grid.
         */
        private RelativeLayout.LayoutParams layoutParams;

        SquareAdapter() {
            try {
                // The side is screen width divided by 2.05 and truncated, which is a little under
                // half: 1080 px gives 526.8, stored as 526, and it is used for both width and
                // height.
                int width = (int) (getResources().getDisplayMetrics().widthPixels / 2.05f);
                layoutParams = new RelativeLayout.LayoutParams(width, width);
                // Margins stay zero if the activity cannot be obtained for the 2 dp conversion.
                int spacing = 0;
                try {
                    spacing = DensityUtils.dpToPixels(Objects.requireNonNull(SquareCreationsFragment.this.getActivity()), 2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                layoutParams.setMargins(spacing, spacing, spacing, spacing);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * position is captured by the listeners at bind time; removals keep it valid by also
         * notifying every later item, which rebinds them.
         */
        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(@NonNull SquareViewHolder holder, int position) {
            try {
                holder.card.setLayoutParams(layoutParams);
                Glide.with(SquareCreationsFragment.this.getActivity())
                        .load(imagePaths.get(position))
                        .into(holder.image);
                // Outside delete mode, the share screen opens from the callback passed to
                // ActionGate.showAd.
                holder.card.setOnClickListener(view -> {
                    if (!deleteMode) {
                        ActionGate.showAd(SquareCreationsFragment.this.getActivity(), () -> {
                            try {
                                // Saved so onActivityResult can remove this entry if ShareActivity
                                // deletes the image.
                                selectedIndex = position;
                                Intent intent = new Intent(Objects.requireNonNull(SquareCreationsFragment.this.getActivity()).getApplicationContext(), ShareActivity.class);
                                intent.putExtra("share_path", imagePaths.get(position));
                                intent.putExtra("isForm", true);
                                startActivityForResult(intent, 12345);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        },4);
                    } else {
                        // Toggles this path; once nothing remains selected, delete mode ends and
                        // the delete button hides.
                        if (selectedPaths.contains(imagePaths.get(position))) {
                            selectedPaths.remove(imagePaths.get(position));
                            // Announced numbers start at 1, so position 0 is read as image 1.
                            holder.image.setContentDescription((position + 1) + " image unselected from deletion.");
                        } else {
                            selectedPaths.add(imagePaths.get(position));
                            holder.image.setContentDescription((position + 1) + " image selected for delete.");
                        }
                        notifyItemChanged(position);
                        if (selectedPaths.size() == 0) {
                            deleteMode = false;
                            deleteButton.setVisibility(View.GONE);
                        }
                    }
                });
                // Starts delete mode with this card chosen and is ignored while the mode is
                // already on; returning true stops the same touch from also triggering the click.
                holder.card.setOnLongClickListener(view -> {
                    try {
                        if (!deleteMode) {
                            deleteMode = true;
                            selectedPaths.add(imagePaths.get(position));
                            notifyItemChanged(position);
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return true;
                });
                // Set in both branches because a recycled holder may carry the tick state of an
                // earlier item.
                if (selectedPaths.contains(imagePaths.get(position)))
                {
                    holder.tick.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.tick.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @NonNull
        @Override
        public SquareViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // No parent is given when inflating, so size and margins come only from layoutParams
            // set during binding.
            View view = Objects.requireNonNull(SquareCreationsFragment.this.getActivity()).getLayoutInflater().inflate(R.layout.image_square_creations, null);
            return new SquareViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return imagePaths.size();
        }
    }

    class SquareViewHolder extends RecyclerView.ViewHolder{
        private final ImageView image, tick;
        private final CardView card;

        SquareViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.square_img_view);
            card = itemView.findViewById(R.id.root_card_view);
            tick = itemView.findViewById(R.id.tick_symbol);
            // Starts hidden; onBindViewHolder shows it for selected paths.
            tick.setVisibility(View.GONE);
        }
    }

}
