// Stand-in for the EcoGallery library's EcoGalleryAdapterView (no registry serves it).
package us.feras.ecogallery;

import android.view.View;
import android.widget.Adapter;

/** The parent type that its selection callbacks name. */
public interface EcoGalleryAdapterView<T extends Adapter> {
    interface OnItemSelectedListener {
        void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(EcoGalleryAdapterView<?> parent);
    }
}
