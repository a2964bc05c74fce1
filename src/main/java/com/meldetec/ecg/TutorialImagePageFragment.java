package com.meldetec.ecg;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Fragment - Tutorial - Shows 1 image which represents the content of the page.
 *
 * The Bundle that is passed in as data should have the filename for the
 * resource to inflate when creating this tutorial page.
 */
public class TutorialImagePageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_page, container, false);

        // getArguments() must be non-null. A bundle without "filename" falls back to
        // tutorial_page_1.
        String filename = getArguments().getString("filename", "tutorial_page_1");

        // Use resources to find a drawable using a String.
        Context context = getActivity().getApplicationContext();
        Resources resources = context.getResources();
        int pageImageResourceId = resources.getIdentifier(filename, "drawable", context.getPackageName());

        // getIdentifier returns 0 when no drawable has that name. The page then keeps whatever
        // image the layout sets.
        if (pageImageResourceId != 0) {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.tutorial_page_image_view);
            imageView.setImageResource(pageImageResourceId);
        }

        return rootView;
    }
}
