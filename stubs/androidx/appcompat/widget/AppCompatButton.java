/*
 * Small working replacement for androidx.appcompat's AppCompatButton (no registry here serves
 * androidx.appcompat): a plain Button built from a layout's attributes with the default button style.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class AppCompatButton extends Button {
    public AppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
