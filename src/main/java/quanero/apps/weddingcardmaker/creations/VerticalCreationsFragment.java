/*
 * Lists the saved card images from a "WEDDING CARD MAKER" folder on external storage and shows
 * them in a two-column grid. Only files whose names end in .jpg, .jpeg or .png are listed. The
 * imagePaths list is the adapter's data, and every handler that removes an entry must follow up
 * with notify calls. A tap outside delete mode runs ActionGate.showAd, whose callback records
 * selectedIndex and starts ShareActivity with request code 12345; onActivityResult then drops that
 * entry if the share screen deleted it. A long press enters delete mode, and the delete button
 * opens a reused confirmation dialog that removes the selected files. The host calls
 * exitDeleteMode to back out of selection.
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

import quanero.apps.weddingcardmaker.R;
import quanero.apps.weddingcardmaker.ShareActivity;
import quanero.apps.weddingcardmaker.DensityUtils;
import quanero.apps.weddingcardmaker.MediaScanner;
import quanero.apps.weddingcardmaker.ads.ActionGate;
import quanero.apps.weddingcardmaker.comparator.FileDateComparator;

/**
 * Grid of saved vertical cards from the app's external storage folder, with long-press
 * multi-select deletion and a share screen opened on tap.
 */
public class VerticalCreationsFragment extends Fragment
{
    // arraylist to hold filtered image paths
    private ArrayList<String> imagePaths;
    /**
     * Holds full paths rather than positions, so entries stay valid while items ahead of them are
     * removed. The click handlers turn deleteMode off when this list empties, and each card's tick
     * is drawn from it.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();

    private ImageButton deleteButton;
    private boolean deleteMode;
    private VerticalAdapter adapter;
    private Dialog deleteDialog;
    private ImageView noImagesView;
    /**
     * Adapter position of the card last opened in the share screen. It is set just before
     * startActivityForResult and read in onActivityResult to know which entry to drop.
     */
    private int selectedIndex;

    public static VerticalCreationsFragment newInstance()
    {
        return new VerticalCreationsFragment();
    }

    /**
     * Acts only on request code 12345 with RESULT_OK, non-null extras and
     * ShareActivity.imageDeleted set. The size check keeps a selectedIndex past the end from being
     * removed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 12345)
        {
            if(resultCode == Activity.RESULT_OK && data.getExtras()!=null)
            {
                // the share screen deleted the opened image, so drop it from the grid
                if(ShareActivity.imageDeleted)
                {
                    try{
                        if(imagePaths.size()>selectedIndex)
                        {
                            imagePaths.remove(selectedIndex);
                            adapter.notifyItemRemoved(selectedIndex);
                            // Rebinds the items from selectedIndex onward, so their click lambdas,
                            // which capture the bind-time position, pick up their shifted
                            // positions.
                            adapter.notifyItemRangeChanged(selectedIndex,imagePaths.size());

                            if(imagePaths.size()==0 && noImagesView!=null)
                            {
                                noImagesView.setVisibility(View.VISIBLE);
                            }
                        }
                    }catch (Exception e) {e.printStackTrace();}
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Everything after inflation sits in one try, so on a failure the view is still returned
        // with whatever was set up before it.
        View view = inflater.inflate(R.layout.square_display,container,false);
        RecyclerView recyclerView;
        File file;
        String path;
        try
        {
            noImagesView = view.findViewById(R.id.no_images);
            imagePaths = new ArrayList<>();

            deleteButton = view.findViewById(R.id.deleteImages);
            deleteButton.setVisibility(View.GONE);

            // mkdirs creates the folder when absent. listFiles gives null if the path is not a
            // readable directory, which the null check below covers.
            path = Environment.getExternalStorageDirectory().toString() + "/WEDDING CARD MAKER";
            file = new File(path);
            file.mkdirs();
            File []child = file.listFiles();
            if(child!=null && child.length>0)
            {
                // Sorted by FileDateComparator and then reversed below, so the grid shows the
                // comparator's order backwards.
                Arrays.sort(child, FileDateComparator.INSTANCE);
                imagePaths.clear();
                for(File f:child)
                {
                    String fileName = f.getName();
                    // The suffix match is case-sensitive, so a name ending in .JPG is skipped.
                    if(fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || (fileName.endsWith(".png")) )
                    {
                        // Only files whose names contain "vertical_" belong in this tab.
                        if(fileName.contains("vertical_"))
                            imagePaths.add(f.getAbsolutePath());
                    }
                }
            }
            Collections.reverse(imagePaths);
            // With no matching image, the RecyclerView gets neither a layout manager nor an
            // adapter.
            if(imagePaths.size()>0)
            {
                noImagesView.setVisibility(View.GONE);
                adapter = new VerticalAdapter();
                recyclerView = view.findViewById(R.id.square_grid);
                recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),2));
                recyclerView.setAdapter(adapter);
            }

            // Built once and reused by the delete button. requestWindowFeature must come before
            // setContentView, and the transparent window background lets the layout's own
            // background show.
            deleteDialog = new Dialog(getActivity());
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deleteDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            deleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            deleteDialog.setContentView(R.layout.delete_conformation_dialog);

            deleteDialog.findViewById(R.id.delete_yes_button).setOnClickListener(v ->
            {
                try
                {
                    // Set when any file stays on disk; it picks which toast text is shown.
                    boolean kept = false;
                    for (int i = 0; i<selectedPaths.size(); i++) {
                        // The index is looked up per path because each removal shifts later items.
                        // For example, with [a, b, c] and a and c selected, a is removed at 0,
                        // then c is found at 1, not 2.
                        int idx = imagePaths.indexOf(selectedPaths.get(i));
                        File fileToDelete = new File(selectedPaths.get(i));
                        if (fileToDelete.exists()) {
                            // A file that storage refuses to delete stays listed.
                            if (!fileToDelete.delete()) {
                                kept = true;
                                continue;
                            }
                            // The deleted path is handed to MediaScanner. A path that no longer
                            // exists skips both the delete and the scan but is still removed from
                            // the grid.
                            new MediaScanner(getActivity(),selectedPaths.get(i));
                        }
                        imagePaths.remove(idx);
                        adapter.notifyItemRemoved(idx);
                        adapter.notifyItemRangeChanged(idx, imagePaths.size());
                    }

                    // Clearing also deselects files that could not be deleted, so they stay in the
                    // grid without ticks.
                    selectedPaths.clear();

                    Toast.makeText(getActivity(), kept ? "Some files could not be deleted." : "Files deleted successfully.", Toast.LENGTH_SHORT).show();
                    deleteMode = false;
                    deleteButton.setVisibility(View.GONE);

                    if (imagePaths.size() == 0) {
                        noImagesView.setVisibility(View.VISIBLE);
                    }

                    if(deleteDialog!=null && deleteDialog.isShowing())
                        deleteDialog.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            });

            deleteDialog.findViewById(R.id.delete_no_button).setOnClickListener(v ->
            {
                try
                {
                    if(deleteDialog!=null && deleteDialog.isShowing())
                        deleteDialog.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });

            // Shows the confirmation only if it is not already open, so repeated taps do not stack
            // it.
            deleteButton.setOnClickListener(v -> {
                try
                {
                    if(deleteDialog!=null && !deleteDialog.isShowing())
                        deleteDialog.show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            });


        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * In delete mode this clears the selection, hides the delete button and returns false to say
     * the back press was handled. Otherwise it returns true so the caller can carry on with its
     * own back handling.
     */
    public boolean exitDeleteMode()
    {
        boolean backPressed = false;

        if(deleteMode)
        {
            try
            {
                // Each selected card is notified before the list is cleared, since the indexes
                // come from selectedPaths. The rebind then finds the path gone from the emptied
                // list and hides its tick.
                for(String picPath : selectedPaths)
                {
                    int idx = imagePaths.indexOf(picPath);
                    adapter.notifyItemChanged(idx);
                }
                selectedPaths.clear();
                deleteMode = false;
                deleteButton.setVisibility(View.GONE);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            backPressed = true;
        }

        return backPressed;
    }

    private class VerticalAdapter extends RecyclerView.Adapter<VerticalViewHolder>
    {
        /**
         * One size is shared by every card, computed once from the first image, so all cards take
         * the first image's aspect ratio.
         */
        private RelativeLayout.LayoutParams cardLayoutParams;

        VerticalAdapter()
        {
            try
            {
                // About half the screen width, leaving room for margins in two columns; for
                // example, 1080 px gives 1080 / 2.05 = 526 px.
                int bitmapWidth = (int)(getResources().getDisplayMetrics().widthPixels/2.05f);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the file's width and height without allocating
                // pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePaths.get(0),options);

                int imgHeight = options.outHeight;
                int imgWidth = options.outWidth;

                options.inJustDecodeBounds = false;
                // Multiplying before dividing keeps integer precision; for example, a 1080x1920
                // image at width 526 gives 526 * 1920 / 1080 = 935 px high.
                int bitmapHeight = bitmapWidth*imgHeight/imgWidth;

                cardLayoutParams = new RelativeLayout.LayoutParams(bitmapWidth, bitmapHeight);

                // If the 2 dp conversion fails, the margins stay at 0 instead of losing the card
                // size.
                int margin = 0;
                try
                {
                    margin = DensityUtils.dpToPixels(getActivity(), 2);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                cardLayoutParams.setMargins(margin,margin,margin,margin);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onBindViewHolder(VerticalViewHolder holder, @SuppressLint("RecyclerView") int position)
        {
            try
            {
                if(cardLayoutParams!=null)
                    holder.cardView.setLayoutParams(cardLayoutParams);

                RequestBuilder<Drawable> request = Glide.with(getActivity())
                        .load(imagePaths.get(position));
                // Glide's memory cache is skipped for these loads, so each bind loads the image
                // again rather than reusing one already decoded in memory.
                request.skipMemoryCache(true);
                request.into(holder.imageView);

                holder.cardView.setOnClickListener(v -> {
                    if (!deleteMode){
                        // Outside delete mode the share screen opens only through
                        // ActionGate.showAd's callback; the 4 is passed through as given.
                        ActionGate.showAd(getActivity(),()->
                        {
                            try
                            {

                                // Recorded for onActivityResult, which removes this index if the
                                // share screen reports a deletion.
                                selectedIndex = position;

                                Intent shareIntent = new Intent(getActivity(), ShareActivity.class);
                                shareIntent.putExtra("share_path", imagePaths.get(position));
                                shareIntent.putExtra("isForm",true);

                                startActivityForResult(shareIntent,12345);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                        },4);
                    }
                    else {
                        if(selectedPaths.contains(imagePaths.get(position)))
                        {
                            selectedPaths.remove(imagePaths.get(position));
                            // position + 1 gives a 1-based number for accessibility; for example,
                            // position 0 is read as 1.
                            holder.imageView.setContentDescription(position+1+" image unselected from deletion.");
                        }
                        else
                        {
                            selectedPaths.add(imagePaths.get(position));
                            holder.imageView.setContentDescription(position+1+" image selected for delete.");
                        }
                        // Rebinds this card so its tick matches the new selection.
                        notifyItemChanged(position);

                        // Deselecting the last card leaves delete mode without going through the
                        // dialog.
                        if(selectedPaths.size() == 0)
                        {
                            deleteMode = false;
                            deleteButton.setVisibility(View.GONE);
                        }
                    }


                });

                holder.cardView.setOnLongClickListener(v ->
                {
                    try
                    {
                        if(!deleteMode)
                        {
                            deleteMode = true;
                            selectedPaths.add(imagePaths.get(position));
                            notifyItemChanged(position);
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire for it.
                    return true;
                });

                // Tick visibility is set on every bind because holders are reused across
                // positions.
                if(selectedPaths.contains(imagePaths.get(position)))
                    holder.tickIcon.setVisibility(View.VISIBLE);
                else holder.tickIcon.setVisibility(View.GONE);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public VerticalViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated without a parent; the card size comes from cardLayoutParams applied in
            // onBindViewHolder.
            View view  = getActivity().getLayoutInflater().inflate(R.layout.image_square_creations,null);
            return new VerticalViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Reads the shared imagePaths directly, so each removal elsewhere has to be followed
            // by a notify call, as the delete and result handlers do.
            return imagePaths.size();
        }
    }

    class VerticalViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView imageView;
        private final ImageView tickIcon;
        private final CardView cardView;
        VerticalViewHolder(View view)
        {
            super(view);
            imageView = view.findViewById(R.id.square_img_view);
            tickIcon = view.findViewById(R.id.tick_symbol);
            // Starts hidden; onBindViewHolder sets the real state for the bound path.
            tickIcon.setVisibility(View.GONE);
            cardView = view.findViewById(R.id.root_card_view);
        }
    }
}
