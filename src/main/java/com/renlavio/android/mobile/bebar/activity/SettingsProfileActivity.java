/*
 * Loads the signed-in user's full profile, fills the name, surname, username and email fields and
 * the three location labels, and sends the edited user back to the server on Save. me stays null
 * until the load succeeds, and the location click and save both return early while it is.
 * Locations form a chain: a province can be picked only once a country is set, a city only once a
 * province is, and choosing a higher level clears the levels below. Fields are checked by
 * FieldWatcher as typed and again all together before saving.
 */
package com.renlavio.android.mobile.bebar.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.fragment.SelectLocationDialog;
import com.renlavio.android.mobile.bebar.fragment.SelectLocationDialog.LocationType;
import com.renlavio.android.mobile.bebar.http.AsyncResponseHandler;
import com.renlavio.android.mobile.bebar.model.Location;
import com.renlavio.android.mobile.bebar.model.User;
import com.renlavio.android.mobile.bebar.utils.BaseActivity;
import com.renlavio.android.mobile.bebar.utils.JsonParser;
import com.renlavio.android.mobile.bebar.utils.Utils;
import com.renlavio.android.mobile.bebar.validator.FieldWatcher;
import com.renlavio.android.mobile.bebar.validator.UserDataValidator;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits my profile: the fields UserDataValidator checks as they are typed, and country, province
 * and city picked with SelectLocationDialog; Save sends them to the server.
 */
public class SettingsProfileActivity extends BaseActivity implements SelectLocationDialog.OnLocationSelectedListener {

    private EditText etName, etSurname, etUsername, etEmail;
    private TextView tvCountry, tvProvince, tvCity;
    private UserDataValidator validator;
    /**
     * The user being edited; the location picks and save write straight into it.
     */
    private User me;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_profile);
        etName = (EditText) findViewById(R.id.etName);
        etSurname = (EditText) findViewById(R.id.etSurname);
        etUsername = (EditText) findViewById(R.id.etUsername);
        etEmail = (EditText) findViewById(R.id.etEmail);
        tvCountry = (TextView) findViewById(R.id.tvCountry);
        tvProvince = (TextView) findViewById(R.id.tvProvince);
        tvCity = (TextView) findViewById(R.id.tvCity);
        validator = new UserDataValidator(this);
        etName.addTextChangedListener(new FieldWatcher(etName, UserDataValidator.VALIDATE_NAME, validator));
        etSurname.addTextChangedListener(new FieldWatcher(etSurname, UserDataValidator.VALIDATE_SURNAME, validator));
        etUsername.addTextChangedListener(new FieldWatcher(etUsername, UserDataValidator.VALIDATE_USERNAME, validator));
        etEmail.addTextChangedListener(new FieldWatcher(etEmail, UserDataValidator.VALIDATE_EMAIL, validator));

        View.OnClickListener locationClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to edit until the profile has loaded.
                if (me == null) return;
                SelectLocationDialog dialog;
                // The country list has no parent, so 0 is passed; a province needs the chosen
                // country's id and a city the province's id, and a click on a level whose parent
                // is unset opens nothing.
                if (view == tvCountry)
                    dialog = SelectLocationDialog.newInstance(LocationType.COUNTRY, id(me.getCountry()), 0);
                else if (view == tvProvince && me.getCountry() != null)
                    dialog = SelectLocationDialog.newInstance(LocationType.PROVINCE, id(me.getProvinceLoc()), me.getCountry().getId());
                else if (view == tvCity && me.getProvinceLoc() != null)
                    dialog = SelectLocationDialog.newInstance(LocationType.CITY, id(me.getCity()), me.getProvinceLoc().getId());
                else
                    return;
                dialog.setListener(SettingsProfileActivity.this);
                dialog.show(getSupportFragmentManager(), "location");
            }
        };
        tvCountry.setOnClickListener(locationClick);
        tvProvince.setOnClickListener(locationClick);
        tvCity.setOnClickListener(locationClick);
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
        loadUser();
    }

    private static long id(Location location) {
        // -1 stands for no location, and is what the dialog receives when that level is empty.
        return location == null ? -1 : location.getId();
    }

    private static Location location(JSONObject user, String key) throws JSONException {
        // optJSONObject gives null for a missing or non-object key, so a profile without that
        // level yields null instead of throwing.
        JSONObject l = user.optJSONObject(key);
        return l == null ? null : new Location(l.getLong("id"), l.getString("native_name"));
    }

    private void loadUser() {
        httpClient.getCurrentUser(prefs.getString("token", ""), this, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                me = JsonParser.parseUserFull(json);
                // An unparsable profile leaves me null and the form empty, so Save and the
                // location labels do nothing.
                if (me == null) return;
                try {
                    // Locations are read from the same JSON; if one lacks id or native_name, the
                    // setters after it are skipped but the text fields are still filled.
                    JSONObject u = new JSONObject(json);
                    me.setCountry(location(u, "country"));
                    me.setProvinceLoc(location(u, "province"));
                    me.setCity(location(u, "city"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                etName.setText(me.getFirstName());
                etSurname.setText(me.getSecondName());
                etUsername.setText(me.getUsername());
                etEmail.setText(me.getEmail());
                showLocations();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Utils.toast(SettingsProfileActivity.this, R.string.server_error);
            }
        });
    }

    private void showLocations() {
        // A null location clears its label.
        tvCountry.setText(me.getCountry() == null ? null : me.getCountry().getName());
        tvProvince.setText(me.getProvinceLoc() == null ? null : me.getProvinceLoc().getName());
        tvCity.setText(me.getCity() == null ? null : me.getCity().getName());
        // Province is clickable only with a country, city only with a province, matching the
        // checks in the click handler.
        tvProvince.setEnabled(me.getCountry() != null);
        tvCity.setEnabled(me.getProvinceLoc() != null);
    }

    /** A new country clears the province and city below it, a new province the city. */
    @Override
    public void onLocationSelected(LocationType type, Location location) {
        switch (type) {
            case COUNTRY:
                me.setCountry(location);
                me.setProvinceLoc(null);
                me.setCity(null);
                break;
            case PROVINCE:
                me.setProvinceLoc(location);
                me.setCity(null);
                break;
            case CITY:
                me.setCity(location);
                break;
        }
        showLocations();
    }

    private void save() {
        if (me == null) return;
        // All four checks run before hasErrors is read, so each field is checked even when an
        // earlier one fails.
        validator.validateName(etName);
        validator.validateSurname(etSurname);
        validator.validateUsername(etUsername);
        validator.validateEmail(etEmail);
        if (validator.hasErrors()) return;
        // Name and surname are trimmed; username and email are sent as typed.
        me.setFirstName(etName.getText().toString().trim());
        me.setSecondName(etSurname.getText().toString().trim());
        me.setUsername(etUsername.getText().toString());
        me.setEmail(etEmail.getText().toString());
        httpClient.editUser(me, new AsyncResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The stored "name" preference holds the username and is kept in step with the
                // saved one.
                prefs.edit().putString("name", me.getUsername()).apply();
                Utils.toast(SettingsProfileActivity.this, R.string.profile_saved);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The screen stays open and me keeps the edited values, so pressing Save again
                // resends them.
                Utils.toast(SettingsProfileActivity.this, R.string.server_error);
            }
        });
    }
}
