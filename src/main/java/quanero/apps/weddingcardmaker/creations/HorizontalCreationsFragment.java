/*
 * Lists the images in a folder on external storage whose names contain horizontal_, shows them in
 * a two-column grid, and manages their deletion. onCreateView scans the folder into imagePaths and
 * builds HorizontalAdapter only when something matched; it also wires a confirmation dialog. A tap
 * opens ShareActivity through ActionGate and records the tapped position, so onActivityResult can
 * drop that entry if the share screen deleted the file. A long press enters delete mode. Taps then
 * toggle paths in selectedPaths, the dialog removes the selected files from disk and from the
 * list, and exitDeleteMode cancels the selection.
 */
package quanero.apps.weddingcardmaker.creations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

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

public class HorizontalCreationsFragment extends Fragment {

    /**
     * Created only when onCreateView finds at least one matching image; it stays null for an empty
     * folder.
     */
    private HorizontalAdapter adapter;

    /**
     * imagePaths holds absolute paths in display order and is the adapter's data; selectedPaths
     * holds the paths ticked in delete mode, mapped back to grid positions through
     * imagePaths.indexOf.
     */
    private ArrayList<String> imagePaths, selectedPaths = new ArrayList<>();
    public static HorizontalCreationsFragment newInstance() {
        return new HorizontalCreationsFragment();
    }

    private ImageButton deleteButton;
    private ImageView noImagesView;
    /**
     * True while a long-press selection is active; taps then toggle selection instead of opening
     * the share screen.
     */
    private boolean deleteMode;
    private Dialog deleteDialog;
    /**
     * Position of the image last opened in ShareActivity, read back in onActivityResult to remove
     * that entry.
     */
    private int selectedIndex;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 12345 is the request code passed to startActivityForResult in onBindViewHolder; the
        // static ShareActivity.imageDeleted flag decides whether the opened image is gone.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            if (data.getExtras() != null) {
                if (ShareActivity.imageDeleted){
                    try {
                        // The size check keeps a stale selectedIndex from throwing when the list
                        // has shrunk meanwhile.
                        if (imagePaths.size() > selectedIndex) {
                            imagePaths.remove(selectedIndex);
                            adapter.notifyItemRemoved(selectedIndex);
                            // Rebinding the items after the removed one refreshes the positions
                            // captured by their click listeners, which have each shifted down by
                            // one.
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

            // The folder is created if absent so there is a directory to read; listFiles can still
            // return null if reading fails, which the next check handles.
            String targetPath = Environment.getExternalStorageDirectory().toString() + "/WEDDING CARD MAKER";
            File targetDirectory = new File(targetPath);
            targetDirectory.mkdirs();

            File[] files = targetDirectory.listFiles();
            if (files != null && files.length > 0) {
                // Files are sorted with FileDateComparator before filtering and the kept paths are
                // reversed afterwards, so the grid shows the reverse of that comparator's order.
                Arrays.sort(files, FileDateComparator.INSTANCE);
                imagePaths.clear();
                for (File file : files) {
                    String fileName = file.getName();
                    // Only names ending in lowercase .jpg, .jpeg or .png that contain horizontal_
                    // anywhere qualify: card_horizontal_1.png passes, while horizontal_1.PNG and
                    // square_1.jpg do not.
                    if (
                            (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".png")) &&
                                    fileName.contains("horizontal_")
                    ) {
                        imagePaths.add(file.getAbsolutePath());
                    }
                }
            }

            Collections.reverse(imagePaths);

            // With no images the adapter and layout manager are never set, and noImagesView is
            // left as the layout declares it.
            if (imagePaths.size()>0){
                noImagesView.setVisibility(View.GONE);
                adapter = new HorizontalAdapter();
                RecyclerView recyclerView = rootView.findViewById(R.id.square_grid);
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),2));
                recyclerView.setAdapter(adapter);
            }
            // Built once per view and reused; the yes and no buttons and the delete button below
            // all act on this one dialog.
            deleteDialog = new Dialog(Objects.requireNonNull(getActivity()));
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Removing the title bar
            deleteDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            deleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            deleteDialog.setContentView(R.layout.delete_conformation_dialog);
            deleteDialog.findViewById(R.id.delete_yes_button)
                    .setOnClickListener(view -> {
                        try {
                            boolean kept = false;
                            // indexOf runs afresh on each pass because every removal shifts later
                            // entries: with [a, b, c] and a and c selected, a is removed at 0,
                            // which leaves c at index 1.
                            for (int i = 0; i < selectedPaths.size(); i++) {
                                int removeIndex = imagePaths.indexOf(selectedPaths.get(i));
                                File dest = new File(selectedPaths.get(i));
                                // A path whose file is already missing is still dropped from the
                                // list; only the delete and MediaScanner steps are skipped.
                                if (dest.exists()) {
                                    // A file that storage refuses to delete stays listed.
                                    if (!dest.delete()) {
                                        kept = true;
                                        continue;
                                    }
                                    // Reached only after a successful delete, with the removed
                                    // path.
                                    new MediaScanner(getActivity(), selectedPaths.get(i));
                                }
                                imagePaths.remove(removeIndex);
                                adapter.notifyItemRemoved(removeIndex);
                                adapter.notifyItemRangeChanged(removeIndex, imagePaths.size());
                            }
                            // Selection and delete mode end together whether or not every file was
                            // removed, so files that could not be deleted are no longer selected.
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
            // The button is visible only while a selection exists, because a long press reveals it
            // and emptying the selection or deleting hides it.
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
     * Clears the selection and leaves delete mode. Returns false when delete mode was active and
     * true when there was nothing to undo, so the caller can tell whether this call acted.
     */
    public boolean exitDeleteMode(){
        if (deleteMode) {
            try {

                for (String item :
                        selectedPaths) {
                    // notifyItemChanged only schedules a rebind, which runs after the clear below,
                    // so each formerly selected card redraws without its tick.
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
     * Binds imagePaths to grid cards, giving every card the same size.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<HorizontalViewHolder> {

        /**
         * A single instance is applied to every card. It is null if the size could not be
         * computed, and then cards keep their inflated size.
         */
        private RelativeLayout.LayoutParams layoutParams;

        HorizontalAdapter() {
            try {
                // Cards are half the screen wide, and their height follows the first image's
                // aspect ratio. For example, a 1080 px screen gives width 540, and a 1600 by 900
                // image gives 540 * 900 / 1600 = 303 after integer division. imagePaths must not
                // be empty here, and onCreateView checks this before constructing the adapter.
                int width = getResources().getDisplayMetrics().widthPixels / 2;
                // Read only the bounds of the first image to keep its aspect ratio
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePaths.get(0), options);
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                options.inJustDecodeBounds = false;
                int height = ((width * imageHeight) / imageWidth);
                layoutParams = new RelativeLayout.LayoutParams(width, height);
                // Margins fall back to zero if the activity is unavailable for the dp conversion.
                int spacing = 0;
                try {
                    spacing = DensityUtils.dpToPixels(Objects.requireNonNull(HorizontalCreationsFragment.this.getActivity()), 2);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                layoutParams.setMargins(spacing, spacing, spacing, spacing);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * The listeners below capture position as it was at bind time. They stay correct because
         * every removal also notifies the range after it, which rebinds those cards.
         */
        @SuppressLint("RecyclerView")
        @Override
        public void onBindViewHolder(@NonNull HorizontalViewHolder holder, int position) {
            try {
                if (layoutParams != null) {
                    holder.card.setLayoutParams(layoutParams);
                }
                RequestBuilder<Drawable> request = Glide.with(HorizontalCreationsFragment.this.getActivity())
                        .load(imagePaths.get(position));
                // Glide's memory cache is bypassed for these loads, so each bind decodes the file
                // again rather than reusing a copy held in memory.
                request.skipMemoryCache(true);
                request.into(holder.image);
                holder.card.setOnClickListener(view -> {
                    // Outside delete mode, the share screen opens only from the callback handed to
                    // ActionGate.showAd.
                    if (!deleteMode) {
                        ActionGate.showAd(HorizontalCreationsFragment.this.getActivity(), () -> {
                            try {
                                // Recorded so onActivityResult knows which entry to drop if the
                                // image is deleted there.
                                selectedIndex = position;
                                Intent intent = new Intent(Objects.requireNonNull(HorizontalCreationsFragment.this.getActivity()).getApplicationContext(), ShareActivity.class);
                                intent.putExtra("share_path", imagePaths.get(position));
                                intent.putExtra("isForm", true);
                                startActivityForResult(intent, 12345);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        },4);
                    } else {
                        // In delete mode a tap toggles this path; once the selection is empty,
                        // delete mode ends and the delete button hides.
                        if (selectedPaths.contains(imagePaths.get(position))) {
                            selectedPaths.remove(imagePaths.get(position));
                            // The spoken number is one-based: position 0 is announced as image 1.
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
                // A long press starts delete mode with this card selected and does nothing while
                // delete mode is already on; returning true consumes the press so the click
                // listener does not also fire.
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
                // Both branches are needed because recycled holders may still show the tick of a
                // different item.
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
        public HorizontalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without a parent, so the card's size comes from the layoutParams applied in
            // onBindViewHolder.
            View view = Objects.requireNonNull(HorizontalCreationsFragment.this.getActivity()).getLayoutInflater().inflate(R.layout.image_square_creations, null);
            return new HorizontalViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return imagePaths.size();
        }
    }

    class HorizontalViewHolder extends RecyclerView.ViewHolder{
        private final ImageView image, tick;
        private final CardView card;

        HorizontalViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.square_img_view);
            card = itemView.findViewById(R.id.root_card_view);
            tick = itemView.findViewById(R.id.tick_symbol);
            // Hidden until onBindViewHolder finds this item's path in selectedPaths.
            tick.setVisibility(View.GONE);
        }
    }

}
