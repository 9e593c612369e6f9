/*
 * Full-size RelativeLayout that paints a scrim with the target shape drawn onto it, places content
 * views beside the target, and runs the enter and exit animation chains. Configuration calls only
 * store state. show() calls prepare(), which reads the parent and so needs attachTo first; it then
 * adds the overlay to the parent and animates. On enter, the shape animator runs before the
 * content transitions. On exit, the content transitions run, then the shape exit animator, then
 * the view is removed and its references cleared.
 */
package com.peltario.shape;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.peltario.shape.path.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The main view that used to draw semi-transparent overlay on the screen
 * and receive some callbacks from views. A complete OverlayLayout defines two major
 * elements, a target view that user interested in, and a content view that used to
 * display extra description to guide user.
 * <p>
 * To create a simple OverlayLayout, You must first pick the displayed target by setting
 * target view and the {@link Shape} of the content with method {@link #configureTarget}.
 * Once everything is ok, don't forget to display the overlay on the screen
 * by calling {@link #show()}.
 */

/* package */class OverlayLayout extends RelativeLayout {

  private ViewGroup parent;
  private OverlayBuilder builder;

  // Target configurations
  private Shape targetShape;
  /**
   * Padding in pixels that the shape uses when it computes its bounds around the target.
   */
  private int targetMargin;
  /**
   * When true, touches inside the shape are also dispatched to the target view.
   */
  private boolean forwardTouches;
  private View targetView;

  // contents
  private View content;
  /**
   * The single main content factory; null (defaultFactory) means there is no main content.
   */
  private ViewFactory contentFactory;
  private Transition contentExitTransition;
  private Transition contentEnterTransition;
  /**
   * contentFactories, enterTransitions and exitTransitions grow together in addContentFactory, so
   * index i matches across them; contentViews receives the created views in the same order during
   * setupViews.
   */
  private List<ViewFactory> contentFactories;
  private List<View> contentViews;
  private List<Transition> enterTransitions;
  private List<Transition> exitTransitions;
  private OverlayBuilder.DismissListener dismissListener;

  // controller states that conditionally applied by builder.
  private ShapeAnimator enterAnimator;
  private ShapeAnimator exitAnimator;
  private boolean cancelable;

  // decoration
  private Bitmap buffer;
  @ColorInt
  private int scrimColor;
  /**
   * Side of the target where the main content frame goes: 0 left, 1 top, 2 right, 3 bottom, 4 no
   * target (whole area). It starts at bottom and is recomputed in prepare.
   */
  private int position;
  private Paint paint;
  /**
   * Index at which the overlay is inserted into the parent, captured as the child count in
   * attachTo, so it lands above the children present at that time.
   */
  private int childIndex;
  /**
   * System insets that are subtracted from the available room and also used as layout margins.
   */
  private Point bottomInset;
  private Point rightInset;

  private static final Shape defaultTargetShape = new RoundRectShape();
  /**
   * These defaults are null, so each comparison against them is a null check.
   */
  private static final ViewFactory defaultFactory = null;
  private static final View defaultContent = null;
  private static final View noTarget = null;

  public OverlayLayout(Context context, OverlayBuilder builder) {
    super(context);
    initialize(builder);
  }

  public View getContent() {
    return content;
  }

  private void initialize(OverlayBuilder builder) {
    targetShape = defaultTargetShape;
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    this.builder = builder;
    // The overlay ends on a touch release unless setCancelable(false) is called.
    cancelable = true;

    // initialize data structures
    enterTransitions = new ArrayList<>();
    exitTransitions = new ArrayList<>();
    contentFactory = defaultFactory;
    content = defaultContent;
    contentFactories = new ArrayList<>();
    contentViews = new ArrayList<>();

    // initialize decoration fields.
    scrimColor = 0xCC000000;
    targetMargin = 0;
    position = 3;
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    bottomInset = DisplayUtils.getBottomInset(getContext());
    rightInset = DisplayUtils.getRightInset(getContext());
  }

  /**
   * Runs last in prepare. The bitmap matches the parent's measured size and is allocated only when
   * both dimensions are positive.
   */
  private void recreateBuffer() {
    if (buffer != null) {
      buffer.recycle();
    }
    if (parent.getMeasuredWidth() > 0 && parent.getMeasuredHeight() > 0) {
      buffer = Bitmap.
          createBitmap(parent.getMeasuredWidth(), parent.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    }
  }

  /**
   * With a shape animator, the content transitions start from its onEnd callback. Without one, the
   * shape gets onParentLayout directly and the content transitions start at once.
   */
  private void animateIn() {
    parent.addView(this, childIndex);
    if (enterAnimator != ShapeAnimator.NONE) {
      enterAnimator.animate(this, targetShape, new ShapeAnimator.Listener() {
        @Override
        public void onEnd() {
          startEnterAnimations();
        }
      }).start();
    } else {
      targetShape.onParentLayout();
      startEnterAnimations();
    }
  }

  /**
   * Plays every non-null content enter transition together. If there are none, the content views
   * are simply made opaque. Otherwise views whose transition is NONE are made opaque when the set
   * ends, so they appear with the animated ones.
   */
  private void startEnterAnimations() {
    List<Animator> animators = new ArrayList<>();
    if (contentEnterTransition != Transition.NONE) {
      animators.add(contentEnterTransition.animate(content));
    }
    if (!enterTransitions.isEmpty()) {
      // Loops by factory count; enterTransitions has the same size because both lists grow
      // together.
      for (int i = 0; i < contentFactories.size(); i++) {
        Transition t = enterTransitions.get(i);
        if (t != Transition.NONE) {
          animators.add(t.animate(contentViews.get(i)));
        }
      }
    }

    AnimatorSet animator = new AnimatorSet();
    if (animators.isEmpty()) {
      if (hasContentFactory()) {
        getContent().setAlpha(1f);
      }
      for (View v : contentViews) {
        v.setAlpha(1f);
      }
    } else {
      animator.playTogether(animators);
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
          if (hasContentFactory() && contentEnterTransition == Transition.NONE) {
            getContent().setAlpha(1f);
          }
          for (int i = 0; i < enterTransitions.size(); i++) {
            if (enterTransitions.get(i) == Transition.NONE) {
              contentViews.get(i).setAlpha(1f);
            }
          }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      });
      animator.start();
    }
  }

  /**
   * First exit step. Content without an exit transition is hidden at once, and animated content
   * runs together. The shape exit runs only after that set ends, or immediately when there is
   * nothing to animate.
   */
  void startExitAnimations() {
    List<Animator> animators = new ArrayList<>();
    if (contentExitTransition != Transition.NONE) {
      animators.add(contentExitTransition.animate(content));
    } else if (hasContentFactory()) {
      getContent().setAlpha(0f);
    }
    if (!exitTransitions.isEmpty()) {
      for (int i = 0; i < contentFactories.size(); i++) {
        Transition t = exitTransitions.get(i);
        if (t != Transition.NONE) {
          animators.add(t.animate(contentViews.get(i)));
        }
      }
    }

    AnimatorSet animator = new AnimatorSet();
    if (animators.isEmpty()) {
      for (View v : contentViews) {
        v.setAlpha(0f);
      }
      runExitAnimator();
    } else {
      animator.playTogether(animators);
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
          runExitAnimator();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      });
      animator.start();
    }
  }

  /**
   * Shape exit step. finish runs after it ends, or right away when exitAnimator is NONE.
   */
  private void runExitAnimator() {
    List<Animator> animators = new ArrayList<>();
    if (exitAnimator != ShapeAnimator.NONE) {
      animators.add(exitAnimator.animate(this, targetShape));
    }

    AnimatorSet animator = new AnimatorSet();
    if (animators.isEmpty()) {
      finish();
    } else {
      animator.playSequentially(animators);
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
          finish();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
      });
      animator.start();
    }
  }

  /**
   * removeFromParent needs parent, so it runs before clearReferences nulls it; the listener is
   * notified last.
   */
  private void finish() {
    removeFromParent();
    clearReferences();
    if (dismissListener != null) {
      dismissListener.onDismissed();
    }
  }

  private void clearReferences() {
    if (buffer != null) {
      buffer.recycle();
    }
    buffer = null;
    parent = null;
    builder = null;
  }

  private void removeFromParent() {
    if (parent != null) {
      parent.removeView(this);
    }
  }


  /**
   * Main content is created only while content is still null, and it starts transparent for the
   * enter step. Each extra factory's view goes into one shared parent-sized RelativeLayout. It is
   * hidden only if it has an enter transition, and it is appended to contentViews in factory
   * order.
   */
  private void setupViews() {
    if (hasContentFactory()) {
      FrameLayout layout = createContentLayout();
      if (content == defaultContent) {
        content = contentFactory.createView(getContext(), builder, layout);
        content.setAlpha(0f);
      }
      layout.addView(content);
      addView(layout);
    }
    if (hasContentFactories()) {
      RelativeLayout vg = createChildrenLayout();
      for (int i = 0; i < contentFactories.size(); i++) {
        View v = contentFactories.get(i)
            .createView(getContext(), builder, vg);
        if (enterTransitions.get(i) != Transition.NONE) {
          v.setAlpha(0f);
        }
        contentViews.add(v);
        vg.addView(v);
      }
      addView(vg);
    }
  }

  private boolean hasContentFactory() {
    return contentFactory != defaultFactory;
  }

  private boolean hasContentFactories() {
    return !contentFactories.isEmpty();
  }

  /**
   * Sizes the main content frame to the room between the target shape and the parent edge chosen
   * by position. Example: position 3 with parent bottom 1920, bottom inset 120 and shape bottom
   * 800 gives a height of 1920 - 120 - 800 = 1000 at full parent width, aligned to the parent
   * bottom.
   */
  @NonNull
  private FrameLayout createContentLayout() {
    int width = 0;
    int height = 0;
    int layoutRule = 0;
    switch (position) {
      case 0: // LEFT
        width = targetShape.getLeft() - parent.getLeft();
        height = parent.getHeight() - DisplayUtils.getStatusBarHeight(getContext());
        layoutRule = RelativeLayout.ALIGN_PARENT_LEFT;
        break;
      case 1: // TOP
        width = parent.getWidth();
        height = targetShape.getTop() - parent.getTop() - DisplayUtils.getStatusBarHeight(getContext());
        layoutRule = RelativeLayout.ALIGN_PARENT_TOP;
        break;
      case 2: // RIGHT
        width = (parent.getRight() - rightInset.x) - targetShape.getRight();
        height = parent.getHeight() - DisplayUtils.getStatusBarHeight(getContext());
        layoutRule = RelativeLayout.ALIGN_PARENT_RIGHT;
        break;
      case 3: // BOTTOM
        width = parent.getWidth();
        height = (parent.getBottom() - bottomInset.y) - targetShape.getBottom();
        layoutRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
        break;
      case 4: // None
        width = parent.getWidth() - rightInset.x;
        height = parent.getHeight() - bottomInset.y - DisplayUtils.getStatusBarHeight(getContext());
        layoutRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
    }
    LayoutParams params = new LayoutParams(width, height);
    params.addRule(layoutRule);
    // Whatever the position, these margins keep the frame clear of the status bar and of the
    // bottom and right insets.
    params.topMargin = DisplayUtils.getStatusBarHeight(getContext());
    params.bottomMargin = bottomInset.y;
    params.rightMargin = rightInset.x;

    FrameLayout contentLayout = new FrameLayout(getContext());
    contentLayout.setLayoutParams(params);
    return contentLayout;
  }

  @NonNull
  private RelativeLayout createChildrenLayout() {
    LayoutParams params = new LayoutParams(parent.getWidth(), parent.getHeight());
    RelativeLayout contentLayout = new RelativeLayout(getContext());
    params.topMargin = DisplayUtils.getStatusBarHeight(getContext());
    params.bottomMargin = bottomInset.y;
    params.rightMargin = rightInset.x;
    contentLayout.setLayoutParams(params);
    return contentLayout;
  }

  /**
   * Chooses the side with the most free space around the target; with no target view it uses 4,
   * the whole area.
   */
  private void updatePosition(ViewGroup parent, Shape target) {
    if (targetView == noTarget) {
      position = 4;
    } else {
      int[] distance = new int[4];
      distance[0] = target.getLeft() - parent.getLeft();
      distance[1] = target.getTop() - parent.getTop();
      distance[2] = parent.getRight() - target.getRight();
      distance[3] = parent.getBottom() - target.getBottom();

      position = 0;
      for (int i = 1; i < distance.length; i++) {
        // Keeps the current index only when the new distance is strictly smaller, so ties go to
        // the later side. Example: distances 50, 300, 40, 300 give 1, then 1 (40 < 300), then 3
        // (300 is not less than 300).
        position = (distance[i] < distance[position]) ? position : i;
      }
    }
  }

  /**
   * Only stores values; the shape computes its bounds from them in prepare.
   */
  public void configureTarget(View target, Shape targetShape, int gpa, boolean forwardTouches) {
    targetView = target;
    this.targetShape = targetShape;
    targetMargin = gpa;
    this.forwardTouches = forwardTouches;
  }

  public void attachTo(View parent) {
    this.parent = (ViewGroup) parent;
    childIndex = this.parent.getChildCount();
  }

  public void setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
  }

  public void show() {
    prepare();
    animateIn();
  }

  /**
   * The order matters. Bounds come first because updatePosition reads the shape's edges. Position
   * comes before setupViews because the content frame's size depends on it. The buffer comes last.
   */
  public void prepare() {
    targetShape.updateBounds(targetView, parent, targetMargin, getContext());
    updatePosition(parent, targetShape);
    setupViews();
    recreateBuffer();
  }

  public void setAnimators(ShapeAnimator enter, ShapeAnimator exit) {
    enterAnimator = enter;
    exitAnimator = exit;
  }

  public void setContentTransitions(ViewFactory factory, Transition enterTransition, Transition exitTransition) {
    contentFactory = factory;
    contentEnterTransition = enterTransition;
    contentExitTransition = exitTransition;
  }

  public void addContentFactory(ViewFactory factory, Transition enterTransition, Transition exitTransition) {
    // Null factories are skipped, which keeps the three parallel lists the same length.
    if (factory != null) {
      contentFactories.add(factory);
      enterTransitions.add(enterTransition);
      exitTransitions.add(exitTransition);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Lets the factories react once the overlay has laid out its children.
    if (contentFactory != defaultFactory) {
      contentFactory.onParentLayout();
    }
    for (ViewFactory f : contentFactories) {
      f.onParentLayout();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // When cancelable, any release starts the exit chain. Returning true consumes every event, so
    // views below get only what is forwarded to the target.
    if (cancelable) {
      if (MotionEvent.ACTION_UP == event.getAction()) {
        startExitAnimations();
      }
    }

    if (targetView != null && forwardTouches && targetShape.contains(event)) {
      targetView.dispatchTouchEvent(event);
    }
    return true;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // Without a buffer (before prepare, or when the parent had no measured size), the children
    // draw with no scrim.
    if (buffer == null) {
      super.dispatchDraw(canvas);
    } else {
      // The scrim is repainted into the buffer every frame; the shape draws onto it every frame.
      buffer.eraseColor(scrimColor);
      if (targetShape != null) {
        Canvas bufferCanvas = new Canvas(buffer);
        targetShape.draw(bufferCanvas);
      }
      // The scrim and shape are drawn at the origin before the children, so the content views sit
      // above them.
      canvas.drawBitmap(buffer, 0f, 0f, paint);
      super.dispatchDraw(canvas);
    }
  }

  /**
   * Stores the scrim color that dispatchDraw uses, instead of setting a view background.
   */
  @Override
  public void setBackgroundColor(int color) {
    scrimColor = color;
  }
}
