/*
 * Shows a list of apps parsed from a JSON array passed in the "apps" intent extra, one row per app
 * showing its name. Tapping a row makes the controller switch to that app, with the main activity
 * as dialog context, and then closes this screen.
 */
package com.belrator.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrator.AppController;
import com.belrator.R;
import com.belrator.data.ApplicationData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AppListActivity extends AppCompatActivity {

    private ArrayList<ApplicationData> _apps;
    private ListView _listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applist);

        _listView = findViewById(R.id.listView);
        _apps = null;
        // Without the extra, _apps stays null and the list has no adapter.
        if (this.getIntent() != null && this.getIntent().getStringExtra("apps") != null) {
            try {
                JSONArray appsArr = new JSONArray(this.getIntent().getStringExtra("apps"));
                // The list is created before the loop, so a bad element at index 3 still leaves
                // entries 0 to 2 to display.
                _apps = new ArrayList<>();
                for (int i = 0; i < appsArr.length(); i++) {
                    ApplicationData app = new ApplicationData(appsArr.getJSONObject(i));
                    _apps.add(app);
                }
            } catch (Exception e) {
                Log.e("GM", "AppListActivity Exception " + e.getMessage());
            }
        }

        if (_apps != null) {
            Log.d("GM", "AppListActivity apps " + _apps.size());
            AppsAdapter adapter = new AppsAdapter(this, _apps);
            _listView.setAdapter(adapter);
        } else {
            Log.e("GM", "AppListActivity no apps found");
        }
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ApplicationData app = (ApplicationData)parent.getAdapter().getItem(position);
                Log.d("GM", "Selected " + app.getAppID() + " : " + app.getName());
                // The main activity is passed as context because this activity finishes right
                // away, and the download dialog needs a live window.
                AppController.getInstance().switchToApp(app, AppController.getInstance().getMainActivity());
                AppListActivity.this.finish();
            }
        });
    }

    private class AppsAdapter extends ArrayAdapter<ApplicationData> {
        public AppsAdapter(Context context, List<ApplicationData> objects) {
            // Resource ID -1 is never used because getView inflates its own row layout.
            super(context, -1, objects);
        }

        @Override
        public long getItemId(int position) {
            ApplicationData app = getItem(position);
            // Row IDs are app IDs, which hasStableIds promises to keep constant for each item.
            return app.getAppID();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ApplicationData app = this.getItem(position);
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.row_applist, parent, false);
            TextView label = rowView.findViewById(R.id.label);
            label.setText(app.getName());
            return rowView;
        }
    }

}
