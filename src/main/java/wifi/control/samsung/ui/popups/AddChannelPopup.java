/*
 * Lets the user enter a channel number and a name, then appends a new TrackInfo to the list the
 * service stores under the "UserChannels" key. The Add handler checks both fields. It then passes
 * a command to the activity that reads the stored list, appends the entry and writes the whole
 * list back. The content width is set to 85% of the current tab view.
 */
package wifi.control.samsung.ui.popups;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynolio.wifi.TrackInfo;

import java.util.ArrayList;
import java.util.List;

import wifi.control.activity.RemoteActivity;
import wifi.control.samsung.R;
import wifi.control.service.RemoteService;
import wifi.control.service.RemoteServiceCommandExecutor;
import wifi.control.ui.popups.BasePopupWindow;

/**
 * Popup where the user enters the number and name of a channel to add to the user channels.
 */
public class AddChannelPopup extends BasePopupWindow {

    public AddChannelPopup(final RemoteActivity activity, View view) {
        super(activity, view);

        final EditText numberInput = (EditText) view.findViewById(R.id.number_input);
        final EditText nameInput = (EditText) view.findViewById(R.id.name_input);
        TextView cancelBtn = (TextView) view.findViewById(R.id.button_cancel);
        TextView addBtn = (TextView) view.findViewById(R.id.button_ok);

        final LinearLayout content = (LinearLayout) view.findViewById(R.id.content);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Fields are checked one at a time with the number first, so if both are empty
                // only the number hint turns red. Only zero length fails, so a single space is
                // accepted.
                if (numberInput.getText().length()==0) {
                    numberInput.setHint("This channel number is too short..");
                    numberInput.setHintTextColor(Color.RED);
                    return;
                } else if (nameInput.getText().length()==0) {
                    nameInput.setHint("This channel name is too short..");
                    nameInput.setHintTextColor(Color.RED);
                    return;
                }

                mActivity.executeServiceCommand(new RemoteServiceCommandExecutor() {
                    @Override
                    public void onCommand(RemoteService service) {
                            // When nothing is stored yet, a new list is created, so the first
                            // channel added creates the stored list.
                            Object o = service.readObjectFromDisk("UserChannels");
                            if (o==null) {
                                o = new ArrayList<TrackInfo>();
                            }

                            List<TrackInfo> userChannels = null;
                            // A stored object that is not a List leaves storage untouched and adds
                            // nothing, with no message to the user.
                            if (o instanceof List) {
                                userChannels = (List<TrackInfo>)o;

                                TrackInfo nc = new TrackInfo();
                                // The typed number serves as both id and track path, and the name
                                // becomes the track text that ShortcutPopup's search matches
                                // against.
                                nc.setId(numberInput.getText().toString());
                                nc.setTrackPath(numberInput.getText().toString());
                                nc.setTrack(nameInput.getText().toString());

                                userChannels.add(nc);
                                service.writeObjectToDisk("UserChannels", userChannels);
                            }
                    }
                });

                // The popup closes as soon as the command is handed over, without waiting for it
                // to run.
                dismiss();
            }
        });

        if (this.mActivity.getCurrentTabView() != null) {
            ViewGroup.LayoutParams params = content.getLayoutParams();
            // For example, a 1000 px wide tab gives a content width of 850 px.
            params.width = (int) (mActivity.getCurrentTabView().getWidth() * 0.85d);
            content.setLayoutParams(params);
        }
    }

}
