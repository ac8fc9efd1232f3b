/*
 * Preference row with a drawable. The constructor reads the drawable from the icon attribute of
 * its XML declaration. Binding puts it into the view with id icon, and setIcon replaces it and
 * asks for the row to be rebound.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import rhen.taxiandroid.ngui.fort.R;

public class IconPreference extends Preference {
    private Drawable icon;

    public IconPreference(Context context,AttributeSet attrs) {
        this(context,attrs,0);
    }

    public IconPreference(Context context,AttributeSet attrs,int defStyle) {
        super(context,attrs,defStyle);
        setLayoutResource(R.layout.preference_icon);
        // The styleable array and index come from StyleAttrs, and the TypedArray is recycled
        // straight after the drawable is read.
        TypedArray a=context.obtainStyledAttributes(attrs,StyleAttrs.Styleable.IconPreference,defStyle,0);
        icon=a.getDrawable(StyleAttrs.Styleable.IconPreference_icon);
        a.recycle();
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        ImageView iconView=(ImageView)view.findViewById(R.id.icon);
        if(iconView!=null&&icon!=null) {
            iconView.setImageDrawable(icon);
        }
    }

    @Override
    public void setIcon(Drawable icon) {
        // Only a real change calls notifyChanged: null replacing a set icon, or a non-null icon
        // not equal to the current one. Null replacing null does nothing.
        if((icon==null&&this.icon!=null)||(icon!=null&&!icon.equals(this.icon))) {
            this.icon=icon;
            notifyChanged();
        }
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }
}
