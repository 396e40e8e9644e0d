package app.lansator.adapter;

import android.view.View;
import android.widget.ImageView;

import app.lansator.R;

/**
 * A bus row at a stop: also the row itself, for its tap, and the offline mark.
 */
public class OnibusViewHolderNew extends OnibusViewHolderNewHorarios {
    public View relativeLayout;
    public ImageView imageViewIconOffline;

    public OnibusViewHolderNew(View view) {
        super(view);
        relativeLayout = view.findViewById(R.id.relativeLayout);
        imageViewIconOffline = view.findViewById(R.id.imageViewIconOffline);
    }
}
