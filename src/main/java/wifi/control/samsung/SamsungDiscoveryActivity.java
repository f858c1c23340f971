/*
 * Adapts the discovery screen to Samsung sets. It tells the base class which remote types to
 * search for, and it builds a remote entry by hand when the user types an IP address. In the
 * manual popup, the spinner writes the chosen type to a field and the OK handler reads it, so the
 * port and type follow the last spinner selection. Each edit to the typed text is filtered so that
 * only partial IP address patterns remain. OK passes the finished details to onRemoteSelected in
 * the base class.
 */
package wifi.control.samsung;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynolio.wifi.RemoteType;
import com.cynolio.wifi.RemoteTypeAggregator;

import java.util.Random;

import wifi.control.activity.DiscoveryActivity;
import wifi.control.model.WifiRemoteDetails;

public class SamsungDiscoveryActivity extends DiscoveryActivity {

  /**
   * Starts as SAMSUNG_TV and changes only when the spinner reports a selection;
   * getManualRemoteDetails reads it for both the port and the type.
   */
  private RemoteType manualRemoteType = RemoteType.SAMSUNG_TV;

  @Override
  protected RemoteType[] getRemoteTypesToDiscover() {
    // The Samsung brand's aggregated list decides which types the base discovery searches for.
    return RemoteTypeAggregator.Brand.SAMSUNG.getAggregatedTypes();
  }


  @Override
  protected WifiRemoteDetails getManualRemoteDetails() {
    WifiRemoteDetails remoteDetails = new WifiRemoteDetails();
    // The id is a random int turned into text, so it can carry a minus sign.
    remoteDetails.setId(new Random().nextInt() + "");
    remoteDetails.setName("Samsung Smart TV");
    remoteDetails.setMacAddress("");
    // The port comes from whichever type is selected at call time, so choosing SAMSUNG_2016_TV
    // before OK gives that type's default port.
    remoteDetails.setPort(String.valueOf(manualRemoteType.getDefaultPort()));
    remoteDetails.setType(manualRemoteType);
    return remoteDetails;
  }

  @Override
  protected void showManualSetupPopup() {
    final LayoutInflater layoutInflater
        = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View popupView = layoutInflater.inflate(R.layout.popup_manual_connect, null);
    Spinner samsungTypeSpinner = (Spinner) popupView.findViewById(R.id.remote_type_spinner);

    ArrayAdapter<CharSequence> samsungVariantAdapter = ArrayAdapter.createFromResource(this,
        R.array.remotes_type_array, android.R.layout.simple_spinner_item);
    samsungVariantAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    samsungTypeSpinner.setAdapter(samsungVariantAdapter);
    samsungTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order of remotes_type_array: 0, 1 and 2 pick SAMSUNG_TV,
        // SAMSUNG_ENCRYPTED and SAMSUNG_2016_TV, and any other position leaves the previous type
        // in place.
        switch (position) {
          case 0:
            manualRemoteType = RemoteType.SAMSUNG_TV;
            break;
          case 1:
            manualRemoteType = RemoteType.SAMSUNG_ENCRYPTED;
            break;
          case 2:
            manualRemoteType = RemoteType.SAMSUNG_2016_TV;
            break;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
    final EditText ipInput = (EditText) popupView.findViewById(R.id.ip_input);
    final TextView cancelButton = (TextView) popupView.findViewById(R.id.button_cancel);
    final TextView okButton = (TextView) popupView.findViewById(R.id.button_ok);

    final LinearLayout content = (LinearLayout) popupView.findViewById(R.id.content);

    final PopupWindow ipWindow =
        new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, true);

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ipWindow.dismiss();
      }
    });

    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only emptiness is checked here, because the text watcher below already refuses edits
        // that break the partial IP pattern; an empty field turns the hint red and the popup stays
        // open.
        if (ipInput.getText().length() == 0) {
          ipInput.setHint("This ip address is not valid..");
          ipInput.setHintTextColor(Color.RED);
        } else {
          WifiRemoteDetails manualRemoteDetails = getManualRemoteDetails();
          manualRemoteDetails.setId(new Random().nextInt() + "");
          // With typed text X, the name becomes "Samsung Smart TV@X".
          manualRemoteDetails.setName(manualRemoteDetails.getName() + "@" + ipInput.getText());
          manualRemoteDetails.setIp(ipInput.getText().toString());
          manualRemoteDetails.setType(manualRemoteType);
          // onRemoteSelected receives the completed details before the popup closes.
          onRemoteSelected(manualRemoteDetails);
          ipWindow.dismiss();
        }
      }
    });

    ipInput.addTextChangedListener(new TextWatcher() {
      // Holds the last text that matched PARTIAL_IP_ADDRESS; a rejected edit rolls back to it.
      private String mPreviousText = "";

      @Override
      public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                    final int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(final Editable editable) {
        // Reject any edit that doesn't keep a partial IP address
        if (DiscoveryActivity.PARTIAL_IP_ADDRESS.matcher(editable).matches()) {
          mPreviousText = editable.toString();
        } else {
          // Replacing the whole text fires afterTextChanged again, this time with the last
          // accepted text, so a rejected keystroke simply disappears from the field.
          editable.replace(0, editable.length(), mPreviousText);
        }
      }
    });

    ViewGroup.LayoutParams params = content.getLayoutParams();
    // The popup content takes 85 percent of main_content's current width, so 1000 px gives 850 px.
    params.width = (int) (findViewById(R.id.main_content).getWidth() * 0.85);
    content.setLayoutParams(params);

    ipWindow.setAnimationStyle(R.style.PopupAnimation);
    // Showing is skipped while the activity is finishing, because its window can no longer host a
    // popup.
    if (!isFinishing()) {
      ipWindow.showAtLocation(findViewById(R.id.main_content),
          Gravity.CENTER, 0, 0);
    }
  }
}
