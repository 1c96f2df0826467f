/*
 * Shows the about screen by inflating fragment_acerca; false leaves attaching the view to the
 * fragment manager while the container still supplies layout parameters.
 */
package com.quarenia.tiaflorita;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The about view.
 */
public class FragmentAcerca extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_acerca, container, false);
	}
}
