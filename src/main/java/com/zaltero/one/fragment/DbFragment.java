/*
 * Shows the signed-in user's records of one type in a plain ListView. onCreateView inflates the
 * layout, binds an ArrayAdapter to mRecords and starts loadRecords. loadRecords posts the argument
 * "type" and, when the server answers with code 0, fills mRecords from the "list" array and
 * refreshes the adapter. Every error path goes through showError, which does nothing once the
 * fragment is detached.
 */
package com.zaltero.one.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zaltero.one.R;
import com.zaltero.one.util.DsdHttpClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the signed-in user's records of the "type" argument, as the server returns them.
 */
public class DbFragment extends BaseFragment {

    /**
     * The adapter reads this list directly, so it must be changed in place, followed by a call to
     * notifyDataSetChanged.
     */
    private final ArrayList<String> mRecords = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    @Override
    public int getLayout() {
        return R.layout.fragment_db;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.record_list);
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mRecords);
        listView.setAdapter(mAdapter);
        // Runs every time the view is created, so coming back to the fragment fetches the records
        // again.
        loadRecords();
        return view;
    }

    private void loadRecords() {
        RequestParams params = new RequestParams();
        // The fragment requires arguments holding "type", as ZjjlActivity sets them. Without
        // arguments, getArguments returns null.
        params.put("type", getArguments().getString("type"));
        DsdHttpClient.getInstance().getRecords(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jresult) {
                try {
                    // A non-zero code shows the server's message and leaves the rows already shown
                    // in place.
                    if (jresult.getInt("code") != 0) {
                        showError(jresult.getString("msg"));
                        return;
                    }
                    JSONArray list = jresult.getJSONArray("list");
                    // Cleared before refilling, so a repeated load replaces the rows instead of
                    // adding duplicates.
                    mRecords.clear();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject record = list.getJSONObject(i);
                        // Each row is the title, two spaces, then the status; title "A" with
                        // status "B" shows as "A  B". A record missing either key throws, which
                        // ends in the network error toast.
                        mRecords.add(record.getString("title") + "  " + record.getString("status"));
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(getString(R.string.error_network_tip));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showError(getString(R.string.error_network_tip));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showError(getString(R.string.error_network_tip));
            }
        });
    }

    private void showError(String msg) {
        // An answer can arrive after the fragment has left its activity. getActivity is null then,
        // and the toast is skipped.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
