/*
 * A text view that always draws its text struck through. It sets the paint's strike-through flag
 * in every constructor, and it wraps each text passed to setText in a StrikethroughSpan covering
 * the whole string.
 */
package com.BrariLin.interent;

import android.content.Context;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class StrikethroughTextView extends AppCompatTextView {
    public StrikethroughTextView(Context context) {
        super(context);
        init();
    }
    public StrikethroughTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public StrikethroughTextView(Context context,  AttributeSet attrs,  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    /**
     * Shared by all three constructors; OR-ing the flag keeps any paint flags already set.
     */
    private void init() {
        // 设置初始删除线状态
        setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
    // 重写 setText 方法，强制文本包含删除线
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Runs for every setText overload that reaches this signature, so the span is applied
        // whatever text is set later.
        SpannableString spannable = new SpannableString(text);
        // The span runs from 0 to the full length. SPAN_EXCLUSIVE_EXCLUSIVE means text later
        // inserted at either edge of the spannable is not covered by it.
        spannable.setSpan(new StrikethroughSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.setText(spannable, type);
    }
}
