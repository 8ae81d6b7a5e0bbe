/*
 * Fills an about screen. init finds four text views by resource id and keeps them, and update then
 * writes the device key, the account email, the app version and a licensed label, so init must run
 * before update.
 */
package se.zenmelix.shared;

import android.view.View;
import android.widget.TextView;

public class About {
    TextView _lickey;
    TextView _email;
    TextView _licensed;
    TextView _version;
    View _view;

    int _id_licensed;

    public void init(View      view,
                     int       id_textview_lickey,
                     int       id_textview_email,
                     int       id_textview_licensed,
                     int       id_textview_version,
                     int       id_string_licensed) {
        _view = view;
        _lickey = _view.findViewById(id_textview_lickey);
        _email = _view.findViewById(id_textview_email);
        _licensed = _view.findViewById(id_textview_licensed);
        _version = _view.findViewById(id_textview_version);
        _id_licensed = id_string_licensed;
    }

    public void update(String email, boolean is_licensed) {
        _lickey.setText("ID" + LicenseKey.to_string(_view));
        _email.setText(email);
        _version.setText(Version.get_version(_view.getContext()));
        if (is_licensed) {
            // This overload takes a string resource id, so the label shows that resource's text;
            // when not licensed the label is cleared.
            _licensed.setText(_id_licensed);
        } else {
            _licensed.setText("");
        }
    }

}
