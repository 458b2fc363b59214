// Stand-in for the old support class that MaterialEditText 2.1.4 extends (appcompat-v7 22.2.0 is not served).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatMultiAutoCompleteTextView extends androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView {
    public AppCompatMultiAutoCompleteTextView(Context context) { super(context); }
    public AppCompatMultiAutoCompleteTextView(Context context, AttributeSet attrs) { super(context, attrs); }
    public AppCompatMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
}
