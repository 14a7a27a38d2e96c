/*
 * Builds the app's Android views in code from one fixed palette and sizing scheme. An instance
 * wraps an Activity, converts dp sizes with the display density, and holds three weights of one
 * variable font, cached in a static map shared by every instance. Factory methods create text,
 * icons, commands, segments, navigation items, inputs and section headers. The tappable ones pass
 * through action, which wraps whatever background is already set in a ripple, so backgrounds must
 * be in place before that call. Static helpers decide layout from width, screen height and font
 * scale without needing an instance.
 */
package ir.alrelix.mobile;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Colors are ARGB ints and sizes are plain numbers that callers pass through dp or use as sp.
 */
public final class DesignSystem {
  static final int BG = 0xFF070A12;
  static final int SURFACE = 0xFF0D1220;
  static final int RAISED = 0xFF151B2C;
  static final int LINE = 0xFF263049;
  static final int SELECTED = 0xFF1B2A52;
  static final int TEXT = 0xFFF2F5FB;
  static final int MUTED = 0xFFA3ADC4;
  static final int TOOL_ICON = 20;
  /**
   * Minimum tap size in dp, applied to both width and height by action, input and iconButton.
   */
  static final int TOUCH_TARGET = 48;
  static final int BRAND = 0xFF5B8CFF;
  static final int GREEN = 0xFF5CDDB0;
  static final int AMBER = 0xFFEFC681;
  static final int BLUE = 0xFF7FA8FF;
  static final int RED = 0xFFFF8090;
  static final int PAGE_TITLE = 19;
  /**
   * Corner radius in dp for most shapes; corner also substitutes it whenever a caller asks for 8.
   */
  private static final int RADIUS = 12;
  private static final int PRIMARY_START = 0xFF3A66EA;
  private static final int PRIMARY_END = 0xFF5B4BE0;
  private static final int PRIMARY_EDGE = 0xFF6F8BFF;

  private static final int DANGER_FILL = 0xFF291C22;
  private static final int DANGER_EDGE = 0xFF6B3947;
  private static final int PRIMARY_TEXT = 0xFFFFFFFF;
  private static final int NAVIGATION_EDGE = 0xFF34508F;
  private static final int SEGMENT_EDGE = 0xFF3E5BA8;
  /**
   * Same RGB as BRAND with alpha 0x22, so pressed ripples are a faint brand tint; DANGER_RIPPLE
   * does the same for RED.
   */
  private static final int RIPPLE = 0x225B8CFF;
  private static final int DANGER_RIPPLE = 0x22FF8090;
  /**
   * Keyed by font weight and guarded by its own monitor, so each weight is built once per process
   * and reused by later instances.
   */
  private static final Map<Integer, Typeface> FONTS = new HashMap<>();

  final Activity activity;
  final Typeface normal;
  final Typeface medium;
  final Typeface bold;

  /**
   * Loads 400, 500 and 600 weights; the 600 weight serves as the bold face for headings.
   */
  DesignSystem(Activity activity) {
    this.activity = activity;
    normal = font(400);
    medium = font(500);
    bold = font(600);
  }

  /**
   * Lookup and insert happen under one lock so two threads cannot both miss and build the same
   * weight; a weight of 500 yields the variation setting 'wght' 500 on the bundled asset.
   */
  private Typeface font(int weight) {
    synchronized (FONTS) {
      Typeface font = FONTS.get(weight);
      if (font == null) {
        font = new Typeface.Builder(activity.getAssets(), "fonts/InterVariable.ttf")
          .setFontVariationSettings("'wght' " + weight)
          .build();
        FONTS.put(weight, font);
      }
      return font;
    }
  }

  /**
   * Rounds to whole pixels, e.g. 12dp at density 2.75 gives 33.
   */
  int dp(float value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  LinearLayout column() {
    LinearLayout view = new LinearLayout(activity);
    view.setOrientation(LinearLayout.VERTICAL);
    return view;
  }

  LinearLayout row() {
    LinearLayout view = new LinearLayout(activity);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
  }

  /**
   * Non-negative sizes are converted from dp, while negative ones pass through, so -1 and -2 act
   * as MATCH_PARENT and WRAP_CONTENT; params(-1, 1) gives a full-width, 1dp-tall line.
   */
  LinearLayout.LayoutParams params(int width, int height) {
    return new LinearLayout.LayoutParams(
      width >= 0 ? dp(width) : width,
      height >= 0 ? dp(height) : height
    );
  }

  /**
   * Zero width plus weight 1 makes the child take whatever horizontal space is left in the row.
   */
  LinearLayout.LayoutParams weight() {
    return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
  }

  /**
   * Size is in sp; first-strong direction with view-start alignment lets right-to-left text align
   * from the correct side, and the API checks skip calls older platforms lack.
   */
  TextView text(String value, int sp, int color, boolean heading) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setTypeface(heading ? bold : normal);
    view.setIncludeFontPadding(false);
    view.setLetterSpacing(0);
    view.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
    view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    view.setLineSpacing(dp(2), 1.0f);
    if (Build.VERSION.SDK_INT >= 28) {
      view.setFallbackLineSpacing(true);
    }
    if (Build.VERSION.SDK_INT >= 29) {
      view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
    }
    view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
    return view;
  }

  TextView title(String value) {
    TextView view = text(value, 15, TEXT, true);
    view.setMaxLines(1);
    view.setEllipsize(TextUtils.TruncateAt.END);
    return view;
  }

  /**
   * An edge of 0 means no stroke, so a fully transparent edge color cannot be drawn.
   */
  GradientDrawable shape(int fill, int radius, int edge) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(fill);
    shape.setCornerRadius(dp(corner(radius)));
    if (edge != 0) {
      shape.setStroke(dp(1), edge);
    }
    return shape;
  }

  void surface(View view, int fill, int radius, int edge) {
    view.setBackground(shape(fill, radius, edge));
  }

  /**
   * Fills with a top-to-bottom gradient from a slightly lighter shade down to the given fill, and
   * always adds a 1dp LINE stroke and 1dp elevation.
   */
  void raised(View view, int fill, int radius) {
    GradientDrawable shape = new GradientDrawable(
      GradientDrawable.Orientation.TOP_BOTTOM,
      new int[] {lift(fill, 5), fill}
    );
    shape.setCornerRadius(dp(corner(radius)));
    shape.setStroke(dp(1), LINE);
    view.setBackground(shape);
    view.setElevation(dp(1));
  }

  /**
   * Adds the amount to each RGB channel, capped at 255, and keeps alpha; SURFACE 0xFF0D1220 lifted
   * by 5 becomes 0xFF121725.
   */
  private static int lift(int color, int amount) {
    return Color.argb(
      Color.alpha(color),
      Math.min(255, Color.red(color) + amount),
      Math.min(255, Color.green(color) + amount),
      Math.min(255, Color.blue(color) + amount)
    );
  }

  /**
   * Returns false for non-positive sizes or a compact landscape screen; otherwise true for widths
   * under 360 or a finite font scale of at least 1.3, e.g. 400 by 800 at 1.3 gives true.
   */
  static boolean headerActionsBelow(int width, int screenDp, float fontScale) {
    return width > 0
      && screenDp > 0
      && !compactChrome(width, screenDp)
      && (width < 360
        || (Float.isFinite(fontScale) && fontScale >= 1.3f));
  }

  /**
   * True for any finite font scale above 0 and up to 220; NaN, infinity, zero and negatives give
   * false.
   */
  static boolean compactDialogChrome(float fontScale) {
    return Float.isFinite(fontScale) && fontScale > 0 && fontScale <= 220f;
  }

  /**
   * Returns the scroll offset that keeps the cursor line inside the window that starts margin
   * below scroll. Invalid input only clamps scroll at 0. A cursor above the window, or one taller
   * than the viewport, is aligned to its top minus margin. A cursor below is brought up to the
   * bottom edge: top 500, bottom 540, margin 16, viewport 300 and scroll 100 give a window of 116
   * to 416, so the result is 540 - 300 - 16 = 224.
   */
  static int dialogEditorScroll(
    int cursorTop,
    int cursorBottom,
    int margin,
    int viewport,
    int scroll
  ) {
    if (viewport <= 0 || cursorBottom < cursorTop || scroll < 0) {
      return Math.max(0, scroll);
    }
    int top = scroll + margin;
    int bottom = top + viewport;
    int height = cursorBottom - cursorTop;
    if (height > viewport || cursorTop < top) {
      return Math.max(0, cursorTop - margin);
    }
    if (cursorBottom > bottom) {
      return Math.max(0, cursorBottom - viewport - margin);
    }
    return scroll;
  }

  static int navigationHeight(float fontScale) {
    // Invalid or non-positive scales count as 1; the result is 40 + 18 × scale rounded up, at
    // least 60, so 1 gives 60 and 2 gives 76.
    float safeScale = Float.isFinite(fontScale) && fontScale > 0 ? fontScale : 1f;
    return Math.max(60, (int) Math.ceil(40 + 18 * safeScale));
  }

  static int settingsTabWidth(float fontScale) {
    // Same guard; 32 + 40 × scale rounded up, at least 72, so 1 gives 72 and 1.5 gives 92.
    float safeScale = Float.isFinite(fontScale) && fontScale > 0 ? fontScale : 1f;
    return Math.max(72, (int) Math.ceil(32 + 40 * safeScale));
  }

  /**
   * Starts the view at 75% opacity and 4dp low, then eases it to rest over 160 ms; with motion off
   * the view is left untouched.
   */
  void enter(View view) {
    if (!motionEnabled(activity)) {
      return;
    }
    view.setAlpha(0.75f);
    view.setTranslationY(dp(4));
    view.animate().alpha(1).translationY(0).setDuration(160).start();
  }

  /**
   * Motion needs both system animators enabled and the app's reduce_motion preference unset.
   */
  static boolean motionEnabled(Activity activity) {
    return ValueAnimator.areAnimatorsEnabled()
      && !activity.getSharedPreferences("native_display", Context.MODE_PRIVATE)
        .getBoolean("reduce_motion", false);
  }

  /**
   * Marks the text as a heading for screen readers on API 28 and later.
   */
  TextView heading(String value, int sp) {
    TextView view = text(value, sp, TEXT, true);
    if (Build.VERSION.SDK_INT >= 28) {
      view.setAccessibilityHeading(true);
    }
    return view;
  }

  /**
   * Sets label, focus, 48dp minimum size and a Button role for accessibility. The ripple wraps the
   * current background, so callers set their background first; setting one later replaces the
   * ripple. The white rounded mask clips the ripple to the corner radius. The state animator drops
   * alpha to 0.42 while disabled and restores 1 when enabled.
   */
  void action(View view, String label, Runnable task) {
    view.setContentDescription(label);
    view.setFocusable(true);
    view.setMinimumHeight(dp(TOUCH_TARGET));
    view.setMinimumWidth(dp(TOUCH_TARGET));
    view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override
      public void onInitializeAccessibilityNodeInfo(
        View host,
        AccessibilityNodeInfo info
      ) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName("android.widget.Button");
      }
    });
    view.setBackground(new RippleDrawable(
      ColorStateList.valueOf(RIPPLE),
      view.getBackground(),
      shape(0xFFFFFFFF, RADIUS, 0)
    ));
    StateListAnimator pressed = new StateListAnimator();
    pressed.addState(
      new int[] {-android.R.attr.state_enabled},
      ObjectAnimator.ofFloat(view, "alpha", 0.42f).setDuration(0)
    );
    pressed.addState(
      new int[] {android.R.attr.state_enabled},
      ObjectAnimator.ofFloat(view, "alpha", 1f).setDuration(0)
    );
    view.setStateListAnimator(pressed);
    view.setOnClickListener(ignored -> task.run());
  }

  /**
   * Resolves a drawable id by name at runtime; an id of 0 means no such resource, and throwing
   * here surfaces the bad name rather than showing a blank image.
   */
  private int drawable(String name) {
    int identifier = activity.getResources().getIdentifier(
      name,
      "drawable",
      activity.getPackageName()
    );
    if (identifier == 0) {
      throw new IllegalArgumentException("Missing drawable " + name);
    }
    return identifier;
  }

  /**
   * A color of 0 keeps the drawable's own colors; the icon is hidden from accessibility because
   * the enclosing action supplies the label.
   */
  ImageView icon(String name, int dp, int color) {
    ImageView view = new ImageView(activity);
    view.setImageResource(drawable(name));
    view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    if (color != 0) {
      view.setColorFilter(color);
    }
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    view.setLayoutParams(params(dp, dp));
    return view;
  }

  /**
   * The requested radius of 8 becomes 12 through corner; the tile itself is also hidden from
   * accessibility.
   */
  FrameLayout iconTile(String iconName, int iconDp, int color, int fill) {
    FrameLayout tile = new FrameLayout(activity);
    raised(tile, fill, 8);
    tile.addView(
      icon(iconName, iconDp, color),
      new FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER)
    );
    tile.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return tile;
  }

  /**
   * Uses a 64dp corner radius so a small square view draws as a round dot.
   */
  View dot(int color, int sizeDp) {
    View view = new View(activity);
    surface(view, color, 64, 0);
    view.setLayoutParams(params(sizeDp, sizeDp));
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return view;
  }

  /**
   * An empty iconName adds no icon and no gap before the label; iconName must not be null.
   */
  LinearLayout badge(String value, int color, String iconName) {
    LinearLayout badge = row();
    badge.setPaddingRelative(dp(7), dp(4), dp(7), dp(4));
    surface(badge, SURFACE, 6, LINE);
    if (!iconName.isEmpty()) {
      badge.addView(icon(iconName, 12, color));
    }
    TextView label = text(value, 10, color, true);
    label.setPaddingRelative(iconName.isEmpty() ? 0 : dp(4), 0, 0, 0);
    badge.addView(label);
    return badge;
  }

  /**
   * A 1dp LINE-colored rule indented from the start edge by the given dp.
   */
  void insetDivider(LinearLayout layout, int startDp) {
    View line = new View(activity);
    line.setBackgroundColor(LINE);
    LinearLayout.LayoutParams params = params(-1, 1);
    params.setMarginStart(dp(startDp));
    layout.addView(line, params);
  }

  /**
   * With raisedSurface, the 24dp-radius background is inset 4dp on every side, so a 40dp pill sits
   * inside the 48dp tap area. action runs after that, so the ripple wraps the inset shape.
   */
  FrameLayout iconButton(
    String iconName,
    String label,
    int color,
    boolean raisedSurface,
    Runnable task
  ) {
    FrameLayout button = new FrameLayout(activity);
    if (raisedSurface) {
      raised(button, RAISED, 24);
      button.setBackground(new InsetDrawable(
        button.getBackground(),
        dp(4),
        dp(4),
        dp(4),
        dp(4)
      ));
    }
    button.addView(icon(iconName, 20, color), new FrameLayout.LayoutParams(
      dp(20),
      dp(20),
      Gravity.CENTER
    ));
    action(button, label, task);
    button.setTooltipText(label);
    button.setLayoutParams(params(TOUCH_TARGET, TOUCH_TARGET));
    return button;
  }

  /**
   * Rejects non-positive ratios, then forces an exact height of width divided by aspect, e.g. 1080
   * wide at 16/9 gives 608.
   */
  FrameLayout mediaFrame(float aspect) {
    if (aspect <= 0) {
      throw new IllegalArgumentException("Positive aspect ratio required");
    }
    return new FrameLayout(activity) {
      @Override
      protected void onMeasure(int width, int height) {
        int fixedHeight = Math.round(
          View.MeasureSpec.getSize(width) / aspect
        );
        super.onMeasure(
          width,
          View.MeasureSpec.makeMeasureSpec(
            fixedHeight,
            View.MeasureSpec.EXACTLY
          )
        );
      }
    };
  }

  /**
   * Accepts values from 0 to 1 only. On each measure the fill's width is reset to that fraction of
   * the track width before the children are measured, e.g. 300 × 0.25 = 75, so the bar follows
   * size changes.
   */
  FrameLayout progress(float value) {
    if (value < 0 || value > 1) {
      throw new IllegalArgumentException("Invalid progress");
    }
    View fill = new View(activity);
    surface(fill, BLUE, 2, 0);
    FrameLayout track = new FrameLayout(activity) {
      @Override
      protected void onMeasure(int width, int height) {
        fill.getLayoutParams().width = Math.round(
          View.MeasureSpec.getSize(width) * value
        );
        super.onMeasure(width, height);
      }
    };
    surface(track, LINE, 2, 0);
    track.addView(fill, new FrameLayout.LayoutParams(
      0,
      FrameLayout.LayoutParams.MATCH_PARENT,
      Gravity.START
    ));
    track.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return track;
  }

  /**
   * The label doubles as the accessibility description. A primary command gets a diagonal gradient
   * with its own edge and 2dp elevation. Others use a raised SURFACE background whose radius of 8
   * becomes 12.
   */
  TextView command(String value, boolean primary, Runnable task) {
    TextView view = text(value, 14, primary ? PRIMARY_TEXT : TEXT, true);
    view.setGravity(Gravity.CENTER);
    view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    view.setPaddingRelative(dp(14), dp(10), dp(14), dp(10));
    if (primary) {
      GradientDrawable shape = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        new int[] {PRIMARY_START, PRIMARY_END}
      );
      shape.setCornerRadius(dp(RADIUS));
      shape.setStroke(dp(1), PRIMARY_EDGE);
      view.setBackground(shape);
      view.setElevation(dp(2));
    } else {
      raised(view, SURFACE, 8);
    }
    action(view, value, task);
    return view;
  }

  TextView commandWithIcon(
    String value,
    String iconName,
    boolean primary,
    Runnable task
  ) {
    TextView command = command(value, primary, task);
    // mutate keeps the tint from changing other users of the same drawable, and explicit bounds
    // are required before setting a relative compound drawable.
    Drawable drawable = activity.getDrawable(drawable(iconName)).mutate();
    // Tint follows the command's text color, white for primary and TEXT otherwise.
    drawable.setTint(command.getCurrentTextColor());
    drawable.setBounds(0, 0, dp(18), dp(18));
    command.setCompoundDrawablesRelative(drawable, null, null, null);
    command.setCompoundDrawablePadding(dp(8));
    return command;
  }

  /**
   * Replaces the ripple that action set with a red-tinted one over the dark danger fill; the click
   * listener and disabled alpha from action stay in place.
   */
  TextView destructiveCommand(String value, Runnable task) {
    TextView view = command(value, false, task);
    view.setTextColor(RED);
    view.setBackground(new RippleDrawable(
      ColorStateList.valueOf(DANGER_RIPPLE),
      shape(DANGER_FILL, RADIUS, DANGER_EDGE),
      shape(0xFFFFFFFF, RADIUS, 0)
    ));
    return view;
  }

  /**
   * Starts unselected; segmentState must be called to mark a segment chosen.
   */
  TextView segment(String value, Runnable task) {
    TextView view = text(value, 12, MUTED, true);
    view.setGravity(Gravity.CENTER);
    view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    view.setSingleLine(true);
    view.setPaddingRelative(dp(8), dp(10), dp(8), dp(10));
    action(view, value, task);
    segmentState(view, false);
    return view;
  }

  /**
   * Rebuilds the whole background on each call, replacing action's ripple. The 6dp vertical inset
   * keeps the visible pill shorter than the tap area, and selection switches the fill, edge and
   * text color together.
   */
  void segmentState(TextView view, boolean selected) {
    view.setSelected(selected);
    view.setTextColor(selected ? BLUE : MUTED);
    InsetDrawable visual = new InsetDrawable(
      shape(selected ? SELECTED : SURFACE, RADIUS, selected ? SEGMENT_EDGE : LINE),
      0,
      dp(6),
      0,
      dp(6)
    );
    view.setBackground(new RippleDrawable(
      ColorStateList.valueOf(RIPPLE),
      visual,
      shape(0xFFFFFFFF, RADIUS, 0)
    ));
  }

  /**
   * The inner content is hidden from accessibility, so screen readers announce only label, not the
   * visible value text. The pill background is drawn only when selected.
   */
  FrameLayout navigationItem(
    String value,
    String iconName,
    String label,
    boolean selected,
    Runnable task
  ) {
    FrameLayout item = new FrameLayout(activity);
    LinearLayout content = column();
    content.setGravity(Gravity.CENTER);
    content.setPadding(0, dp(4), 0, dp(4));
    content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    FrameLayout pill = new FrameLayout(activity);
    if (selected) {
      surface(pill, SELECTED, 8, NAVIGATION_EDGE);
    }
    pill.addView(
      icon(iconName, 21, selected ? BLUE : MUTED),
      new FrameLayout.LayoutParams(dp(21), dp(21), Gravity.CENTER)
    );
    content.addView(pill, params(36, 28));
    TextView astronomyLabel = text(value, 11, selected ? TEXT : MUTED, selected);
    astronomyLabel.setTypeface(selected ? bold : medium);
    astronomyLabel.setGravity(Gravity.CENTER);
    astronomyLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    astronomyLabel.setPadding(0, dp(4), 0, 0);
    content.addView(astronomyLabel, params(-1, -2));
    item.addView(content, new FrameLayout.LayoutParams(
      -1,
      LinearLayout.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER
    ));
    action(item, label, task);
    item.setSelected(selected);
    item.setTooltipText(label);
    return item;
  }

  /**
   * Tints a mutated copy MUTED so other users of the drawable keep their colors.
   */
  void leadingIcon(EditText editor, String iconName) {
    Drawable drawable = activity.getDrawable(drawable(iconName)).mutate();
    drawable.setTint(MUTED);
    drawable.setBounds(0, 0, dp(18), dp(18));
    editor.setCompoundDrawablesRelative(drawable, null, null, null);
    editor.setCompoundDrawablePadding(dp(10));
  }

  /**
   * The hint doubles as the content description. Input is capped at 2000 characters, and
   * IME_FLAG_NO_EXTRACT_UI stops the keyboard from covering the screen with its own full-screen
   * editor. Multiline fields align to the top and capitalize sentences.
   */
  EditText input(String value, boolean multiline) {
    EditText input = new BrandEditText(activity);
    input.setTypeface(normal);
    input.setTextSize(15);
    input.setTextColor(TEXT);
    input.setHintTextColor(MUTED);
    input.setHint(value);
    input.setContentDescription(value);
    input.setPaddingRelative(dp(12), dp(10), dp(12), dp(10));
    input.setMinimumHeight(dp(TOUCH_TARGET));
    input.setGravity((multiline ? Gravity.TOP : Gravity.CENTER_VERTICAL) | Gravity.START);
    input.setSingleLine(!multiline);
    input.setSelectAllOnFocus(false);
    input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    input.setInputType((multiline
      ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
      : 0) | InputType.TYPE_CLASS_TEXT);
    input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(2000)});
    // Focused state is listed first so it wins: a BLUE border while editing, LINE otherwise.
    StateListDrawable background = new StateListDrawable();
    background.addState(
      new int[] {android.R.attr.state_focused},
      shape(SURFACE, RADIUS, BLUE)
    );
    background.addState(new int[0], shape(SURFACE, RADIUS, LINE));
    input.setBackground(background);
    if (Build.VERSION.SDK_INT >= 29 && input.getTextCursorDrawable() != null) {
      input.getTextCursorDrawable().setTint(BRAND);
    }
    return input;
  }

  /**
   * Saves the typeface before setInputType and restores it after, so a change of input type cannot
   * replace the font that input set earlier.
   */
  static final class BrandEditText extends EditText {
    BrandEditText(Context context) {
      super(context);
    }

    @Override
    public void setInputType(int type) {
      Typeface font = getTypeface();
      super.setInputType(type);
      if (font != null) {
        setTypeface(font);
      }
    }
  }

  /**
   * At font scale 1.3 or more the title may wrap to three lines without ellipsis; an empty context
   * adds no second line.
   */
  LinearLayout labels(String value, String context) {
    LinearLayout labels = column();
    TextView heading = title(value);
    if (activity.getResources().getConfiguration().fontScale >= 1.3f) {
      heading.setMaxLines(3);
      heading.setEllipsize(null);
    }
    labels.addView(heading, params(-1, -2));
    if (!context.isEmpty()) {
      TextView contextView = text(context, 12, MUTED, false);
      contextView.setMaxLines(2);
      contextView.setEllipsize(TextUtils.TruncateAt.END);
      contextView.setPaddingRelative(0, dp(5), 0, 0);
      labels.addView(contextView, params(-1, -2));
    }
    return labels;
  }

  void add(LinearLayout parent, View child) {
    // Full width, wrapping its content in height.
    parent.addView(child, params(-1, -2));
  }

  void gap(LinearLayout parent, int height) {
    // A 1dp-wide spacer that adds only vertical space of the given dp.
    parent.addView(new View(activity), params(1, height));
  }

  void divider(LinearLayout parent) {
    View line = new View(activity);
    line.setBackgroundColor(LINE);
    parent.addView(line, params(-1, 1));
  }

  /**
   * At large font scale with a description, heading and description are stacked so neither is
   * squeezed; otherwise they share one row, with the heading weighted to push the description to
   * the end.
   */
  void section(LinearLayout parent, String value, String description) {
    if (activity.getResources().getConfiguration().fontScale >= 1.3f
      && !description.isEmpty()) {
      LinearLayout labels = column();
      labels.setPaddingRelative(0, dp(16), 0, dp(8));
      add(labels, heading(value, 15));
      TextView descriptionView = text(description, 12, MUTED, false);
      descriptionView.setPaddingRelative(0, dp(5), 0, 0);
      add(labels, descriptionView);
      add(parent, labels);
      return;
    }
    LinearLayout line = row();
    line.setPaddingRelative(0, dp(16), 0, dp(8));
    line.addView(heading(value, 15), weight());
    if (!description.isEmpty()) {
      line.addView(text(description, 12, MUTED, false));
    }
    add(parent, line);
  }

  /**
   * Unselected rows get a transparent fill, but the rounded ripple stays so taps still show
   * feedback.
   */
  void selected(View view, boolean value) {
    view.setSelected(value);
    int fill = value ? SELECTED : 0x00000000;
    view.setBackground(new RippleDrawable(
      ColorStateList.valueOf(RIPPLE),
      shape(fill, RADIUS, 0),
      shape(0xFFFFFFFF, RADIUS, 0)
    ));
  }

  /**
   * True for short landscape screens, 400 or less tall and wider than tall, e.g. 800 by 360.
   */
  static boolean compactChrome(int width, int height) {
    return height > 0 && height <= 400 && width > height;
  }

  /**
   * Maps a requested radius of 8 to RADIUS and leaves every other value unchanged.
   */
  private static int corner(int radius) {
    return radius == 8 ? RADIUS : radius;
  }
}
