/*
 * Shows one card per directory name, with its item count and a checkbox that is ticked when every
 * file in that directory is already in the shared FileList selection. The fragment supplies the
 * full file list, a map from directory name to its files, and the ordered names. onBindViewHolder
 * maps a name to its file list: the localized all-files label gives all_files, and any other name
 * is looked up in the map. Tapping a card opens that list in the fragment. Toggling the checkbox
 * adds or removes the whole list and asks the fragment to refresh. Positions past the names render
 * as invisible padding cards.
 */
package grant.wav.to.mp3.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import grant.wav.to.mp3.R;
import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.fragment.DirectoryFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class DirectoryAdapter extends RecyclerView.Adapter<DirectoryAdapter.ViewHolder> {
    RecyclerView rv;
    DirectoryFragment context = null;

    /**
     * Files used for the entry whose name matches the all-files string resource, instead of a map
     * entry.
     */
    ArrayList<String> all_files = new ArrayList<>();
    /**
     * Keyed by directory name; each value is the file list that a card counts, opens and selects.
     */
    HashMap<String, ArrayList<String>> directory_data = new HashMap<>();
    /**
     * Gives the card order: position i binds directory_names.get(i).
     */
    ArrayList<String> directory_names = new ArrayList<>();

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.rv = recyclerView;
    }

    public DirectoryAdapter(DirectoryFragment context, ArrayList<String> all_files,
                            HashMap<String, ArrayList<String>> directory_data, ArrayList<String> directory_names) {

        this.directory_data = directory_data;
        this.directory_names = directory_names;
        this.context = context;
        this.all_files = all_files;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        CardView cv = null;
        ImageView file_image = null;
        TextView directory_name = null;
        TextView directory_image_count = null;
        CheckBox is_checked = null;

        ViewHolder(View v) {
            super(v);

            cv = v.findViewById(R.id.cv);
            file_image = v.findViewById(R.id.file_image);
            directory_name = v.findViewById(R.id.directory_name);
            directory_image_count = v.findViewById(R.id.directory_image_count);
            is_checked = v.findViewById(R.id.is_checked);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_directory, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /***
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {

        // getItemCount reports three more positions than names, so indices at or past
        // directory_names.size() go to the else branch and show only an invisible card.
        if (i < directory_names.size()) {
            holder.cv.setVisibility(View.VISIBLE);

            final String directory_name = "" + directory_names.get(i);

            final ArrayList<String> directory_file_list;
            // The comparison ignores case, so a directory whose name equals the all-files label in
            // any case also gets all_files.
            if ( directory_name.equalsIgnoreCase( MainActivityContext.instance().activity.getString( R.string.all_files ) )){
                directory_file_list = this.all_files;
            }
            else{
                directory_file_list = directory_data.get(directory_name);
            }

            // For example, a list of 12 paths gives "12" followed by the items string.
            final String directory_image_count = "" + directory_file_list.size();

            /***
             * Assign values
             */
            holder.directory_name.setText( "" +  directory_name );
            holder.directory_image_count.setText(directory_image_count + " " + MainActivityContext.instance().activity.getString(R.string.items));

            // directory_name is built by string concatenation and so is not null here; an empty
            // name is shown as "0" instead of blank text.
            if ( directory_name != null && directory_name.isEmpty() ){
                holder.directory_name.setText( "0" );
            }

            holder.cv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The card hides and reappears 50 ms later, just before the directory opens,
                    // as visible tap feedback.
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            context.openDirectoryFileList(directory_name, directory_file_list);
                        }
                    }, 50);
                }
            });

            holder.is_checked.setVisibility(View.VISIBLE);
            // Detaching the old listener before setChecked stops a recycled holder from running
            // the previous row's listener while the new checked state is restored.
            holder.is_checked.setOnCheckedChangeListener(null);
            holder.is_checked.setChecked( isDirectorySelected( directory_file_list) );
            // Adds or removes the full list. Then updateListMode and resume run in that order so
            // the fragment shows the new selection.
            holder.is_checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if ( isChecked ){
                        context.addFiles(directory_file_list);
                    }
                    else{
                        context.removeFiles(directory_file_list);
                    }
                    context.updateListMode();
                    context.resume();
                }
            });
        }
        else{
            // hide item
            holder.cv.setVisibility(View.INVISIBLE);
        }

    }


    @Override
    public int getItemCount() {
        // Three extra trailing positions pad the end of the list and are bound as invisible cards.
        return directory_names.size() + 3;
    }

    /**
     * Returns true only when every path is in FileList's selected_files. contains is
     * case-sensitive. An empty list returns true because the loop never clears the flag. Example:
     * for list [a, b] with selection [a], the check fails at b and returns false.
     */
    public static boolean isDirectorySelected( ArrayList<String> directory_file_list ){
        boolean selected = true;
        for ( String file : directory_file_list ){
            if ( !FileList.instance().selected_files.contains( file ) ) {
                selected = false;
                break;
            }
        }
        return selected;
    }
}
