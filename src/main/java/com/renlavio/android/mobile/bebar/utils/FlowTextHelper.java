/*
 * Flows a TextView's text around a square 35 dp image that sits at its top left, and does so only
 * on SDK level 8 or higher. A leading-margin span indents as many lines as the image is tall. The
 * TextView's RIGHT_OF layout rule is then cleared so that the text starts level with the image
 * instead of beside it.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.utils.ui.MyLeadingMarginSpan2;

public class FlowTextHelper {
    private static boolean mNewClassAvailable;
    static {
        // Build.VERSION.SDK is a string, so it is parsed first; below 8 the flag stays false and
        // tryFlowText does nothing.
        if (Integer.parseInt(Build.VERSION.SDK) >= 8)
            mNewClassAvailable = true;
    }

    public static void tryFlowText(String text, View thumbNailImage, TextView contentTV, Display display, Context context) {
        if (mNewClassAvailable) {
            int imageHeight = Utils.dpToPix(35, context);
            int imageWidth = Utils.dpToPix(35, context);
            float lineHeight = contentTV.getPaint().getTextSize();
            // Text size stands in for line height, and the division is done in float. Example: a
            // 70 px image with 32 px text gives 70 / 32 = 2.19, which rounds up to 3 indented
            // lines.
            int lineCount = (int) Math.ceil(imageHeight / lineHeight);
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new MyLeadingMarginSpan2(lineCount, imageWidth), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentTV.setText(ss);

            // Align the text with the image by removing the rule that the text is to the right of the image
            int[] rules = ((RelativeLayout.LayoutParams) contentTV.getLayoutParams()).getRules();
            // The cast requires contentTV's parent to be a RelativeLayout; writing 0 into the rule
            // entry clears RIGHT_OF.
            rules[RelativeLayout.RIGHT_OF] = 0;
        }
    }
}
