/*
 * Inflates about_frame as a single TextView and sets it to the app name, a space and the
 * versionName that the package manager reports for this app's own package.
 */
package com.syrivik.WhatsappLock.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.syrivik.WhatsappLock.R;

/**
 * Shows the app's name and version.
 */
public class AboutFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView aboutTextView = (TextView) inflater.inflate(R.layout.about_frame, null);
		// Stays empty if the package lookup fails, so the text is then the app name followed by a
		// trailing space.
		String versionName = "";
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		aboutTextView.setText(getString(R.string.app_name) + " " + versionName);
		return aboutTextView;
	}
}
