/*
 * Keeps the token objects in a list and regenerates the whole text from it on every change. Each
 * object becomes its toString plus ", ", covered by an ImageSpan that draws the view from
 * getViewForObject. Whatever follows the last span is the text being typed. Adding, removing,
 * completing and tapping a token all go through rebuildText, and focus changes switch the line
 * limit between one line and unlimited.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Text field that shows its objects as tokens (chips) followed by the text being typed.
 * Completing turns the typed text into a new object; with the Delete click style a tap on a
 * token removes it. With collapsing allowed, the field shrinks to one line while unfocused.
 */
public abstract class TokenCompleteTextView extends MultiAutoCompleteTextView {

    public enum TokenClickStyle {
        None, Delete
    }

    /**
     * The list is the only source of truth; the text is rebuilt from it and never parsed back into
     * objects.
     */
    private final List<Object> objects = new ArrayList<>();
    private TokenClickStyle tokenClickStyle = TokenClickStyle.None;
    /**
     * Collapsing is on by default, but it takes effect only on the next focus change or
     * allowCollapse call.
     */
    private boolean allowCollapse = true;

    public TokenCompleteTextView(Context context) {
        super(context);
        // Comma tokenizing matches the ", " separator that rebuildText writes after each token.
        setTokenizer(new CommaTokenizer());
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new CommaTokenizer());
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTokenizer(new CommaTokenizer());
    }

    /**
     * The view drawn for a token.
     */
    protected abstract View getViewForObject(Object object);

    /**
     * The object made from typed text when it is completed.
     */
    protected abstract Object defaultObject(String completionText);

    public void allowCollapse(boolean allow) {
        allowCollapse = allow;
        // Applies the limit at once, using the current focus, so a call made while unfocused
        // collapses the field immediately.
        setMaxLines(allow && !hasFocus() ? 1 : Integer.MAX_VALUE);
    }

    public void setTokenClickStyle(TokenClickStyle style) {
        tokenClickStyle = style;
    }

    /**
     * Returns the live internal list; changes made through it do not reach the text until the next
     * rebuild.
     */
    public List<Object> getObjects() {
        return objects;
    }

    /**
     * Duplicates are allowed. The text typed so far is kept after the rebuilt tokens.
     */
    public void addObject(Object object) {
        objects.add(object);
        rebuildText(typedText());
    }

    public void removeObject(Object object) {
        // Removes the first element equal to the object. An absent object leaves the list
        // unchanged but the text is still rebuilt.
        objects.remove(object);
        rebuildText(typedText());
    }

    /**
     * Replaces the library's completion, so the dropdown selection is ignored and the typed text
     * itself becomes the object. Example: tokens then "  prod," gives typedText "  prod", which
     * trims to "prod". Whitespace-only input changes nothing.
     */
    @Override
    public void performCompletion() {
        String text = typedText().trim();
        if (!text.isEmpty()) {
            objects.add(defaultObject(text));
            rebuildText("");
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, android.graphics.Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Runs after super so the base focus handling happens first; losing focus with collapsing
        // allowed limits the field to one line.
        setMaxLines(allowCollapse && !focused ? 1 : Integer.MAX_VALUE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only with the Delete style, only when the finger lifts, and only once a layout exists
        // for the offset math.
        if (tokenClickStyle == TokenClickStyle.Delete && event.getActionMasked() == MotionEvent.ACTION_UP
                && getLayout() != null) {
            int offset = getOffsetForPosition(event.getX(), event.getY());
            // Converts the touch x into layout coordinates by removing the left padding and adding
            // the horizontal scroll.
            float x = event.getX() - getTotalPaddingLeft() + getScrollX();
            // getOffsetForPosition returns the nearest character boundary. If the touch lies left
            // of that boundary, it was on the previous character. Example: a token spans 0 to 6,
            // and a tap on the right half of its last character gives 6; since x is left of the
            // position of 6, the offset becomes 5, inside the token.
            if (offset > 0 && x < getLayout().getPrimaryHorizontal(offset)) {
                offset--;
            }
            // Looks up the token span covering the one character at offset.
            TokenSpan[] spans = getText().getSpans(offset, offset + 1, TokenSpan.class);
            if (spans.length > 0) {
                // Only the first span found is removed. Returning true consumes the tap, so the
                // base class does not also move the cursor.
                removeObject(spans[0].object);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Text after the last token.
     */
    private String typedText() {
        Editable text = getText();
        int end = 0;
        // Finds where the last token ends; with no tokens end stays 0 and all the text counts as
        // typed.
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class)) {
            end = Math.max(end, text.getSpanEnd(span));
        }
        // Commas are dropped so a typed separator never enters the new object. Example: with
        // tokens ending at 3, the text "a, we,b" yields "web".
        return text.subSequence(end, text.length()).toString().replace(",", "");
    }

    private void rebuildText(String typed) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (Object object : objects) {
            int start = builder.length();
            // The span covers the ", " too, so tapping the comma or the space after a token also
            // hits it.
            builder.append(object.toString()).append(", ");
            // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span.
            builder.setSpan(new TokenSpan(object, drawToken(object)), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.append(typed);
        setText(builder);
        // The cursor goes to the end so typing continues after the tokens and the typed text.
        setSelection(builder.length());
    }

    private BitmapDrawable drawToken(Object object) {
        View view = getViewForObject(object);
        // UNSPECIFIED lets the token view take its natural size, whatever the field's width.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // At least 1 pixel, because Bitmap.createBitmap rejects a zero width or height.
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        // The view must be laid out before draw, or its children have no positions and draw
        // nothing.
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    /**
     * Links the drawn image to its object, so a tap can find the object to remove.
     */
    private static class TokenSpan extends ImageSpan {
        private final Object object;

        TokenSpan(Object object, BitmapDrawable drawable) {
            super(drawable);
            this.object = object;
        }
    }
}
