/*
 * Shows the pending conversion requests as numbered cards, each with a delete and an info button,
 * plus one invisible trailing row. A row's label comes from the request's source path, read as a
 * file path on legacy devices and as a content URI otherwise. The info button opens a read-only
 * summary of the file, action and format. The delete button asks for confirmation, removes the
 * request through RequestManager, asks the owning fragment to update its request list and shows a
 * toast.
 */
package grant.wav.to.mp3.adapter;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import grant.wav.to.mp3.R;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.core.RequestInfo;
import grant.wav.to.mp3.core.RequestManager;
import grant.wav.to.mp3.fragment.OutputFragment;
import grant.wav.to.mp3.utility.DeviceInfo;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class WavRequestListAdapter extends RecyclerView.Adapter<WavRequestListAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cv = null;
        TextView file_name = null;
        FloatingActionButton delete, info = null;

        ViewHolder(View view) {
            super(view);
            cv = view.findViewById(R.id.cv);
            file_name = view.findViewById(R.id.file_name);
            delete = view.findViewById(R.id.delete);
            info = view.findViewById(R.id.info);
        }
    }

    OutputFragment context = null;
    RecyclerView rv;
    /**
     * Held by reference, and replaced as a whole by setFiles.
     */
    ArrayList<RequestInfo> requests = new ArrayList<>();
    public WavRequestListAdapter(OutputFragment context, ArrayList<RequestInfo> requests) {
        this.requests = requests;
        this.context = context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        rv = recyclerView;
    }

    @Override
    public WavRequestListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_request_list, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(WavRequestListAdapter.ViewHolder holder, final int position) {
        // Positions at or past requests.size() are the single padding row from getItemCount; that
        // row is hidden but keeps its space.
        if (position < requests.size()) {
            holder.cv.setVisibility(View.VISIBLE);
            // Colour and visibility are set on every bind because the holder may be a recycled
            // padding row.
            holder.cv.setCardBackgroundColor(ColorStateList.valueOf(Color.WHITE));

            if (DeviceInfo.isLegacyDevice()) {
                getLegacyView(holder, position);
            } else {
                getView(holder, position);
            }
            // Both listeners capture the position at bind time and read requests at that index
            // only when the delayed action runs, 50 ms after the tap; during that time the button
            // is hidden as feedback.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.INVISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            deleteRequestDialog(requests.get(position), position);
                        }
                    }, 50);
                }
            });
            holder.info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.INVISIBLE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            infoDialog(requests.get(position));
                        }
                    }, 50);
                }
            });
        } else {
            holder.cv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * FilenameUtils.getName keeps the part after the last / or \, and rows are numbered from 1, so
     * position 2 shows "3.  a.wav".
     */
    private void getLegacyView(WavRequestListAdapter.ViewHolder holder, int position) {
        String name = FilenameUtils.getName(requests.get(position).SRC_FILE_PATH);
        holder.file_name.setText((position + 1) + ".  " + name);
    }

    private void getView(ViewHolder holder, int position) {
        String path =  requests.get(position).SRC_FILE_PATH;
        DocumentFile file = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, Uri.parse(path));
        // getName may return null, which string concatenation prints as "null".
        holder.file_name.setText((position + 1) + ".  " + (file.getName()));
    }

    @Override
    public int getItemCount() {
        // One extra position for the invisible trailing row.
        return requests.size() + 1;
    }

    /**
     * Swaps in a new list without notifying the RecyclerView.
     */
    public void setFiles(ArrayList<RequestInfo> requests) {
        this.requests = requests;
    }


    /**
     * Builds an HTML message with bold headings and line breaks. The file name is escaped so that
     * characters such as < or & show as written, and String.valueOf turns a null name into "null".
     * Action and format are shown as enum constant names.
     */
    private void infoDialog(RequestInfo info) {
        String name = DeviceInfo.isLegacyDevice() ?
                FilenameUtils.getName(info.SRC_FILE_PATH) :
                DocumentFile.fromSingleUri(MainActivityContext.instance().activity, Uri.parse(info.SRC_FILE_PATH)).getName();
        String message = "<b>" + context.getString(R.string.file) + " : " + "</b>" +
                "<br>" +
                Html.escapeHtml(String.valueOf(name)) +
                "<br>" +
                "<br>" +
                "<b>" +
                context.getString(R.string.action) + " : " + "</b>" +
                "<br>" +
                info.REQUEST_TYPE.name() +
                "<br>" +
                "<br>" +
                "<b>" +
                context.getString(R.string.format) + " : " +
                "</b>" +
                "<br>" +
                info.EXTENSION_TYPE.name();

        Spanned text;
        // The fromHtml form that takes flags exists from API 24; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(message);
        }
        // Not cancelable, so only the OK button closes it.
        new AlertDialog.Builder(MainActivityContext.instance().activity)
                .setCancelable(false)
                .setMessage(text)
                .setPositiveButton(context.getString(R.string.okay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * The name lookup follows the same legacy or URI split as the row labels, and the prompt wraps
     * the name in doubled single quotes.
     */
    public void deleteRequestDialog(final RequestInfo ri, final int position) {
        String name = "";
        if (DeviceInfo.isLegacyDevice()) {
            name = FilenameUtils.getName(ri.SRC_FILE_PATH);
        } else {
            DocumentFile file = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, Uri.parse(ri.SRC_FILE_PATH));
            name = file.getName();
        }
        String message = MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_file) +
                " ''" +
                name +
                "'' ?";
        // name is assigned twice and so cannot be captured by the anonymous listener; this copy is
        // effectively final.
        String file_name = name;
        new AlertDialog.Builder(MainActivityContext.instance().activity)
                .setCancelable(false)
                .setMessage(message)
                .setNegativeButton(MainActivityContext.instance().activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(MainActivityContext.instance().activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // delete & notify
                dialog.dismiss();
                // The fragment update comes after the request is deleted. The list then scrolls to
                // the row above the deleted one, so deleting the row at position 3 scrolls to
                // position 2.
                RequestManager.deleteRequest(MainActivityContext.instance().activity, ri);
                context.updateRequestList();
                rv.getLayoutManager().scrollToPosition(position - 1);

                String message_to_show = "''" + file_name + "'' " + MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);


                // The toast is skipped if the fragment's activity is destroyed, or, before API 17
                // where isDestroyed is unavailable, if it is finishing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (context.getActivity().isDestroyed()) {
                        return;
                    }
                } else {
                    if (context.getActivity().isFinishing()) {
                        return;
                    }
                }

                Toast.makeText(MainActivityContext.instance().activity, message_to_show, Toast.LENGTH_SHORT).show();
            }
        }).create().show();
    }
}
