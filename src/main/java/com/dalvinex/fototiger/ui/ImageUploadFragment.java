/*
 * Adds share and view actions to the base upload screen once an upload has finished successfully.
 * onSetUpload toggles both buttons, and onCreateView starts the share button hidden. Both actions
 * rely on getPostUrl, which joins a base-URL resource with the upload's bitmap checksum and JSON
 * checksum. Share fetches sharing extras off the main thread and swaps the image stream for the
 * link text. It then shows a dialog of matching send targets, preselecting and saving the last
 * chosen app in the activity's preferences. View opens the link with an ACTION_VIEW intent.
 */
package com.dalvinex.fototiger.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.dalvinex.fototiger.R;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Upload;
import com.dalvinex.fototiger.library.ui.BaseImageUploadFragment;
import com.dalvinex.fototiger.util.ImageUtil;

import java.util.List;

public class ImageUploadFragment extends BaseImageUploadFragment {

    /**
     * Both references are nulled in onDestroyView, and onSetUpload checks mShareButton for null so
     * it does nothing while no view exists.
     */
    private View mShareButton;
    private View mViewButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mShareButton = rootView.findViewById(R.id.shareButton);
        // Hidden until onSetUpload sees a successful upload; the view button is not hidden here,
        // so its starting visibility comes from the layout.
        mShareButton.setVisibility(View.GONE);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Upload upload = getUpload();
                if (upload != null) {
                    // The task receives two strings, the bitmap checksum first and the post URL
                    // second, matching the execute arguments at the end.
                    new AsyncTask<String, Void, Bundle>() {
                        @Override
                        protected Bundle doInBackground(String... strings) {
                            String checksum = strings[0];
                            Bundle extras = ImageUtil.getInstance().getImageSharingParams(checksum);
                            // Only a non-empty bundle is rewritten; a null result ends the share
                            // in onPostExecute, while an empty bundle is passed on as it is.
                            if (extras != null && !extras.isEmpty()) {
                                // Share the post link instead of the image stream
                                String postUrl = strings[1];
                                extras.putString(Intent.EXTRA_TEXT, postUrl);
                                extras.remove(Intent.EXTRA_STREAM);
                            }
                            return extras;
                        }

                        @Override
                        protected void onPostExecute(final Bundle extras) {
                            // The activity check skips the dialog if the fragment was detached
                            // while the task ran.
                            if (extras != null && getActivity() != null) {
                                final Intent intent = new Intent(Intent.ACTION_SEND);
                                // The text/plain type matches the link text now in the extras, so
                                // the queried targets are apps that accept text.
                                intent.setType("text/plain");
                                intent.putExtras(extras);
                                List<ResolveInfo> apps = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                // With no matching app the dialog only reports that sharing is not
                                // possible and offers an OK button.
                                if (apps.size() > 0) {
                                    dialogBuilder.setTitle(R.string.share_link);
                                    final Review.AppAdapter appAdapter = new Review.AppAdapter(getActivity(), android.R.layout.simple_list_item_1, apps);
                                    final Spinner spinner = (Spinner) getActivity().getLayoutInflater().inflate(R.layout.simple_spinner, null);
                                    spinner.setAdapter(appAdapter);
                                    dialogBuilder.setView(spinner);
                                    // Set previously selected app
                                    SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                                    final String activityKey = getString(R.string.default_link_activity_key);
                                    // The saved value is a flattened component name. The spinner
                                    // entry whose package and activity name both match it is
                                    // selected; otherwise the spinner keeps its default first
                                    // entry.
                                    if (preferences.contains(activityKey)) {
                                        String componentFlattened = preferences.getString(activityKey, null);
                                        if (componentFlattened != null) {
                                            ComponentName component = ComponentName.unflattenFromString(componentFlattened);
                                            for (int i = 0; i < appAdapter.getCount(); i++) {
                                                ResolveInfo appInfo = appAdapter.getItem(i);
                                                if (appInfo.activityInfo.applicationInfo.packageName.equals(component.getPackageName())
                                                        && appInfo.activityInfo.name.equals(component.getClassName())) {
                                                    spinner.setSelection(i);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    dialogBuilder.setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The chosen component is saved before launch so the
                                            // next share preselects it; commit writes the
                                            // preference synchronously.
                                            ResolveInfo app = (ResolveInfo) spinner.getSelectedItem();
                                            ComponentName component = new ComponentName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name);
                                            SharedPreferences.Editor e = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
                                            e.putString(activityKey, component.flattenToString());
                                            e.commit();
                                            ComponentName componentName = new ComponentName(app.activityInfo.packageName, app.activityInfo.name);
                                            intent.setComponent(componentName);
                                            // A negative request code means no result is delivered
                                            // back, so this acts like a plain startActivity.
                                            startActivityForResult(intent, -1);
                                        }
                                    });
                                    dialogBuilder.setNegativeButton(getString(android.R.string.cancel), null);

                                } else {
                                    dialogBuilder.setMessage(R.string.unable_to_share);
                                    dialogBuilder.setNegativeButton(getString(android.R.string.ok), null);
                                }
                                dialogBuilder.create().show();
                            }
                        }
                    }.execute(upload.getBitmapChecksum(), getPostUrl());
                }

            }
        });
        mViewButton = rootView.findViewById(R.id.viewButton);
        mViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String postUrl = getPostUrl();
                // Without an upload getPostUrl returns null, so the tap does nothing.
                if (postUrl != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
                    startActivity(intent);
                }
            }
        });
        return rootView;
    }

    @Override
    protected String getPostUrl() {
        Upload upload = getUpload();
        // For example, base "B", bitmap checksum "c1" and checksum "9f" give "Bc1/9f".
        return upload != null ? getString(R.string.sharing_base_url)+upload.getBitmapChecksum()+"/"+upload.getChecksum() : null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the references frees the old views and makes onSetUpload return early until a
        // new view is created.
        mShareButton = null;
        mViewButton = null;
    }

    @Override
    protected void onSetUpload(Upload upload) {
        if (mShareButton == null) {
            return;
        }
        // Both buttons show only for a finished upload with a SUCCESS result; anything else,
        // including a null upload, hides them.
        if (upload != null && upload.isFinished() && upload.getResult() == FotobounceContract.Uploads.Result.SUCCESS) {
            mShareButton.setVisibility(View.VISIBLE);
            mViewButton.setVisibility(View.VISIBLE);
        } else {
            mShareButton.setVisibility(View.GONE);
            mViewButton.setVisibility(View.GONE);
        }
    }
}
