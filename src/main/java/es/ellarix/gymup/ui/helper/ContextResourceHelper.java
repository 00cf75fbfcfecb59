/*
 * Static helpers that theme views and images with a configurable principal color, build
 * font-styled text spans, parse cached calendar dates, and download, save and open files for a
 * Fragment. Colors come from shared preferences first, then the menu_config.json asset, then a
 * color resource, and the principal-color button and tint helpers all derive their values from
 * that lookup. The download flow runs in stages: a permission check on older Android, a HEAD
 * request on a worker thread to choose a file name, a hand-off to the main thread, a download into
 * the app-specific directory, and a copy into shared Downloads storage before an external viewer
 * opens the file. Two static fields hold shared state: a cache of special dates that
 * getSpecialDays fills on first use and setSpecialDays replaces, and a flag recording that storage
 * permission was already requested.
 */
package es.ellarix.gymup.ui.helper;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import es.ellarix.gymup.R;
import es.ellarix.gymup.io.DownloadFileFromURL;
import es.ellarix.gymup.io.HttpClient;
import es.ellarix.gymup.io.IOUtils;
import es.ellarix.gymup.io.MediaStoreHelper;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.fragments.BaseDialogFragment;
import es.ellarix.gymup.ui.fragments.BaseFragment;
import es.ellarix.gymup.ui.views.CustomButton;
import es.ellarix.gymup.ui.views.CustomTypefaceSpan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContextResourceHelper {
    /**
     * Asset paths passed to Typeface.createFromAsset by the span and button helpers; within this
     * class the icon font is used only for icon buttons.
     */
    public static final String FONT_SOURCE_SANS_PRO_BLACK = "fonts/SourceSansPro-Black.ttf";
    public static final String FONT_SOURCE_SANS_PRO_BOLD = "fonts/SourceSansPro-Bold.ttf";
    public static final String FONT_SOURCE_SANS_PRO_REGULAR = "fonts/SourceSansPro-Regular.ttf";
    public static final String FONT_SOURCE_SANS_PRO_SEMIBOLD = "fonts/SourceSansPro-Semibold.ttf";
    public static final String FONT_ICOMOON = "fonts/icomoon.ttf";
    /**
     * Process-wide cache of parsed dates keyed by conflicts, holidays and closed; while it is
     * non-null, preferences are not read again.
     */
    private static Map<String, List<Date>> specialDays;
    /**
     * Static, so it holds across fragments but resets when the process restarts; it is set before
     * the first permission request and nothing in this class sets it back to false.
     */
    private static boolean sStoragePermissionRequested;

    /**
     * Replaces the cache outright; passing null makes the next getSpecialDays call rebuild the map
     * from preferences.
     */
    public static void setSpecialDays(Map<String, List<Date>> specialDays) {
        ContextResourceHelper.specialDays = specialDays;
    }

    /**
     * Lookup order is the principal_color preference, then principalColor in the menu_config.json
     * asset, then the colorPrimary resource. A missing asset makes loadJSONFromAsset return null,
     * so building the JSONObject throws and lands in the catch, as does a missing key.
     */
    public static String getPrincipalColorHex(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String color = mPreferences.getString("principal_color", null);
        if(color != null) return color;
        try {
            JSONObject jsonObject = new JSONObject(loadJSONFromAsset(context, "menu_config.json"));
            return jsonObject.getString("principalColor");
        } catch (Exception e) {
            // Masking with 0xFFFFFF drops the alpha byte, so the result always has six hex digits;
            // an opaque resource value 0xFF1E88E5 becomes #1E88E5.
            return String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.colorPrimary)));
        }
    }

    /**
     * Only on Q and later, where StateListDrawable.getStateDrawable exists, is the first state's
     * drawable tinted with the principal color; older versions get the resource unchanged. The
     * cast requires option_item_bg to be a state list drawable.
     */
    public static Drawable getPrincipalColorOptionItemBackground(Context context) {
        StateListDrawable stateListDrawable = (StateListDrawable)context.getDrawable(R.drawable.option_item_bg);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            Drawable normalDrawable = stateListDrawable.getStateDrawable(0);
            normalDrawable.setTint(getPrincipalColor(context));
        }
        return stateListDrawable;
    }
    /**
     * Fully opaque variant: alpha 1 maps to 255.
     */
    public static int getPrincipalColor(Context context) {
        return getPrincipalColor(context, 1);
    }
    /**
     * Re-reads and re-parses the hex on every call and rebuilds the color with the requested
     * opacity, truncating alpha * 255, so 0.5 gives 127. Any alpha present in the hex string is
     * discarded. Color.parseColor throws IllegalArgumentException if the stored value is not a
     * valid color string.
     */
    public static int getPrincipalColor(Context context, double alpha) {
        String colorName = getPrincipalColorHex(context);
        int rgb = Color.parseColor(colorName);
        int red = Color.red(rgb);
        int green = Color.green(rgb);
        int blue = Color.blue(rgb);
        return Color.argb((int)(alpha * 255), red, green, blue);
    }

    /**
     * Takes a color resource id, not a color value; the single empty state set matches every
     * state, so the list yields one color everywhere.
     */
    public static ColorStateList getColorResourceStateList(Context context, int color) {
        return new ColorStateList(new int[][]{new int[0]}, new int[]{ContextCompat.getColor(context, color)});
    }
    /**
     * Same single-state list, but for an already resolved ARGB value.
     */
    public static ColorStateList getColorStateList(int color) {
        return new ColorStateList(new int[][]{new int[0]}, new int[]{color});
    }

    public static ColorStateList getPrincipalColorStateList(Context context) {
        return new ColorStateList(new int[][]{new int[0]}, new int[]{getPrincipalColor(context)});
    }

    /**
     * Same three-step lookup as getPrincipalColorHex, using the hover_color preference, the
     * hoverColor asset key and the principalHover resource.
     */
    public static String getHoverColor(Context context) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String color = mPreferences.getString("hover_color", null);
        if(color != null) return color;
        try {
            JSONObject jsonObject = new JSONObject(loadJSONFromAsset(context, "menu_config.json"));
            return jsonObject.getString("hoverColor");
        } catch (Exception e) {
            return String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(context, R.color.principalHover)));
        }
    }

    /**
     * Reads the whole asset into memory in 8 KB chunks and decodes it as UTF-8. Returns null when
     * the asset cannot be opened or read, which is how the color lookups reach their resource
     * fallback.
     */
    public static String loadJSONFromAsset(Context context, String assetName) {
        String json;
        try (InputStream is = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[8192];

            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            is.close();

            json = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Wraps the file in a content Uri through FileProvider with a fixed authority, so the file
     * must lie under a path that provider exposes or getUriForFile throws
     * IllegalArgumentException. That exception, and ActivityNotFoundException when no app handles
     * the mime type, both end in the toast.
     */
    public static void openFile(Context context, File pdfFile, String mimeType) {
        try {
            // soporte para abrir el fichero con aplicaciones externas
            Uri pdfFileUri = FileProvider.getUriForFile(context, "com.ellarix.larcosta", pdfFile);
            Intent intent = new Intent(Intent.ACTION_VIEW, pdfFileUri);
            // Grants the receiving app read and write access to this Uri; setDataAndType is used
            // because Intent.setType on its own would clear the data set by the constructor.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(pdfFileUri, mimeType);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // lanzar un toast con el error
            Toast.makeText(context, "Error al abrir el archivo. Revisa si tienes la"
                    + " instalada la aplicación necesaria para visualizar el fichero o si el archivo estuviera corrupto", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same launch and toast handling as openFile, for a Uri the caller already holds, so no
     * FileProvider conversion is done.
     */
    public static void openUri(Context context, Uri pdfFileUri, String mimeType) {
        try {
            // soporte para abrir el fichero con aplicaciones externas
            Intent intent = new Intent(Intent.ACTION_VIEW, pdfFileUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(pdfFileUri, mimeType);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // lanzar un toast con el error
            Toast.makeText(context, "Error al abrir el archivo. Revisa si tienes la"
                    + " instalada la aplicación necesaria para visualizar el fichero o si el archivo estuviera corrupto", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Convenience form: regular text with the first occurrence of pattern in bold, at normal size.
     */
    public static void spanText(Context context, TextView textView, String text, String pattern) {
        spanText(context, textView, text, new String[]{pattern}, FONT_SOURCE_SANS_PRO_REGULAR, FONT_SOURCE_SANS_PRO_BOLD, 1f);
    }
    /**
     * Passes an empty semibold pattern, which the builder treats as no semibold span.
     */
    public static void spanText(Context context, TextView textView, String text, String[] patterns, String commonFont, String spanFont, float scale) {
        textView.setText(getSpannableString(context, text, patterns, "", commonFont, spanFont, FONT_SOURCE_SANS_PRO_SEMIBOLD, scale));
    }

    /**
     * Single bold pattern with the default regular and bold fonts.
     */
    public static SpannableString getSpannableString(Context context, String text, String pattern) {
        return getSpannableString(context, text, pattern, FONT_SOURCE_SANS_PRO_REGULAR, FONT_SOURCE_SANS_PRO_BOLD);
    }

    /**
     * The first occurrence of each pattern goes bold; no semibold span and no size change.
     */
    public static SpannableString getSpannableString(Context context, String text, String[] patterns) {
        return getSpannableString(context, text, patterns, "", FONT_SOURCE_SANS_PRO_REGULAR, FONT_SOURCE_SANS_PRO_BOLD, FONT_SOURCE_SANS_PRO_SEMIBOLD, 1f);
    }

    /**
     * One bold pattern plus one semibold pattern, both with default fonts.
     */
    public static SpannableString getSpannableString(Context context, String text, String pattern, String semiboldPattern) {
        return getSpannableString(context, text, new String[]{pattern}, semiboldPattern, FONT_SOURCE_SANS_PRO_REGULAR, FONT_SOURCE_SANS_PRO_BOLD, FONT_SOURCE_SANS_PRO_SEMIBOLD, 1f);
    }

    /**
     * Custom base and highlight fonts, with no semibold span and no scaling.
     */
    public static SpannableString getSpannableString(Context context, String text, String pattern, String commonFont, String spanFont) {
        return getSpannableString(context, text, new String[]{pattern}, "", commonFont, spanFont, FONT_SOURCE_SANS_PRO_SEMIBOLD, 1f);
    }

    /**
     * Builds spans in three passes: the common font over the whole text, then the span font and
     * optional size over each pattern's first occurrence, then the semibold font over the first
     * occurrence of semiboldPattern. For the text "Total 12 kg" and the pattern "12", the span
     * covers indexes 6 to 8. All three typefaces are loaded from assets on each call, even when a
     * pass adds nothing.
     */
    public static SpannableString getSpannableString(Context context, String text, String[] patterns, String semiboldPattern, String commonFont, String spanFont, String semiboldFont, float scale) {
        SpannableString result = new SpannableString(text);
        Typeface commonFontTypeFace =  Typeface.createFromAsset(context.getAssets(),commonFont);
        Typeface spanFontTypeFace = Typeface.createFromAsset(context.getAssets(),spanFont);
        Typeface semiboldFontTypeFace = Typeface.createFromAsset(context.getAssets(),semiboldFont);
        CustomTypefaceSpan commonTypeFaceSpan = new CustomTypefaceSpan("", commonFontTypeFace);
        result.setSpan(commonTypeFaceSpan,0,text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        for (String pattern : patterns) {
            // indexOf finds only the first match, and patterns that are not found are skipped;
            // later repeats of the same pattern stay in the common font.
            int start = text.indexOf(pattern);
            int end = start + pattern.length();
            if (start < 0 || end < 0) continue;
            CustomTypefaceSpan spanTypeFaceSpan = new CustomTypefaceSpan("", spanFontTypeFace);
            result.setSpan(spanTypeFaceSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // The size span is added only when scaling is requested; with scale 1.5 the matched
            // text is drawn at 150 percent of the view's text size.
            if (scale != 1f) {
                RelativeSizeSpan sizeSpan = new RelativeSizeSpan(scale);
                result.setSpan(sizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // TextUtils.isEmpty treats null and an empty string alike, so either one disables the
        // semibold pass.
        if (!TextUtils.isEmpty(semiboldPattern)) {
            int semiboldStart = text.indexOf(semiboldPattern);
            if (semiboldStart >= 0) {
                CustomTypefaceSpan semiboldSpan = new CustomTypefaceSpan("", semiboldFontTypeFace);
                result.setSpan(semiboldSpan, semiboldStart, semiboldStart + semiboldPattern.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        return result;
    }

    /**
     * Applies the principal-color tint list, then the bold font; the icon variant below differs
     * only in using the icon font.
     */
    public static void preparePrincipalColorButton(Context context, CustomButton customButton) {
        _preparePrincipalColorButton(context, customButton);
        customButton.setTypeface(Typeface.createFromAsset(context.getAssets(), FONT_SOURCE_SANS_PRO_BOLD));
    }

    public static void prepareIconPrincipalColorButton(Context context, CustomButton customButton) {
        _preparePrincipalColorButton(context, customButton);
        customButton.setTypeface(Typeface.createFromAsset(context.getAssets(), FONT_ICOMOON));
    }

    /**
     * Builds a three-state background tint from the principal and hover colors; the text color is
     * left as it is.
     */
    public static void _preparePrincipalColorButton(Context context, CustomButton customButton) {
        int color = getPrincipalColor(context);
        int colorHover = 0;
        try {
            colorHover = Color.parseColor(getHoverColor(context));
        } catch (Exception e) {
            colorHover = color;
        }
        // Clearing the animator removes state-driven effects such as elevation changes, leaving
        // the tint list as the only pressed feedback.
        customButton.setStateListAnimator(null);
        // ColorStateList picks the first state set that matches, so pressed is checked before
        // disabled and the empty set catches every other state; the colors array must keep the
        // same order.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };
        int[] colors = new int[]{
                colorHover,
                ContextCompat.getColor(context, R.color.disabled_bt_bg_color),
                color
        };
        customButton.setBackgroundTintList(new ColorStateList(states, colors));
    }

    /**
     * Selected buttons get the solid principal color with white text; unselected ones get the
     * principal color at partial opacity with slate text.
     */
    public static void prepareSelectablePrincipalColorButton(Context context, CustomButton customButton) {
        int color = getPrincipalColor(context);
        // Inserting AA after the hash turns #3366CC into #AA3366CC, an alpha of 170 out of 255.
        // This requires a six-digit stored hex: an eight-digit value would become ten digits and
        // Color.parseColor would throw.
        int backgroundColor = Color.parseColor(getPrincipalColorHex(context).replace("#", "#AA"));
        customButton.setStateListAnimator(null);
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        int[] colors = new int[]{
                color,
                backgroundColor
        };
        int[] textColors = new int[]{
                Color.WHITE,
                ContextCompat.getColor(context, R.color.slate)
        };
        customButton.setBackgroundTintList(new ColorStateList(states, colors));
        customButton.setTextColor(new ColorStateList(states, textColors));
    }

    /**
     * Reads the base color from the current background, which must be a ColorDrawable or the cast
     * throws ClassCastException.
     */
    public static void prepareCustomButton(Context context, CustomButton customButton) {
        int color = ((ColorDrawable)customButton.getBackground()).getColor();
        prepareCustomButton(context, customButton, color);
    }
    public static void prepareCustomButton(Context context, CustomButton customButton, int color) {
        // The pressed color darkens each channel by 8, floored at 0, so channels 0x80, 0x40, 0x05
        // become 0x78, 0x38, 0x00. Color.rgb makes the result opaque, so any alpha in the base
        // color is lost for the pressed state.
        int colorHover = Color.rgb(Math.max(Color.red(color) - 8, 0), Math.max(Color.green(color) - 8, 0), Math.max(Color.blue(color) - 8, 0));
        customButton.setStateListAnimator(null);
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        };
        int[] colors = new int[]{
                colorHover,
                ContextCompat.getColor(context, R.color.disabled_bt_bg_color),
                color
        };
        customButton.setBackgroundTintList(new ColorStateList(states, colors));
        // Text colors follow the same state order and the same darkening; a failure here is only
        // logged and leaves the background tint already applied.
        try {
            int textColor = customButton.getCurrentTextColor();
            int textColorHover = Color.rgb(Math.max(Color.red(textColor) - 8, 0), Math.max(Color.green(textColor) - 8, 0), Math.max(Color.blue(textColor) - 8, 0));
            int[][] textColorStates = new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{},
            };
            int[] textColors = new int[]{
                    textColorHover,
                    ContextCompat.getColor(context, R.color.disabled_bt_text_color),
                    textColor
            };
            customButton.setTextColor(new ColorStateList(textColorStates, textColors));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Finds the bounding box of content with four scans, one from each edge, each stopping at the
     * first column or row that holds a pixel whose int value is not exactly Color.TRANSPARENT (0).
     * A zero-alpha pixel with color bits set therefore still counts as content. Pixels are read
     * one by one with getPixel, so a fully transparent bitmap costs width times height reads per
     * scan.
     */
    public static Bitmap TrimBitmap(Bitmap bmp) {
        int imgHeight = bmp.getHeight();
        int imgWidth = bmp.getWidth();
        int smallX = 0, largeX = 0, smallY = 0, largeY = 0;

        // The labelled break leaves both loops as soon as the edge is found; each later scan
        // reuses the same label name, which Java allows because the labelled statements are
        // separate.
        out_loop:
        for (int x = 0; x < imgWidth; ++x) {
            for (int y = 0; y < imgHeight; ++y) {
                if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                    smallX = x;
                    break out_loop;
                }
            }
        }
        out_loop:
        for (int x = imgWidth - 1; x >= 0; --x) {
            for (int y = 0; y < imgHeight; ++y) {
                if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                    largeX = x;
                    break out_loop;
                }
            }
        }
        out_loop:
        for (int y = 0; y < imgHeight; ++y) {
            for (int x = 0; x < imgWidth; ++x) {
                if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                    smallY = y;
                    break out_loop;
                }
            }
        }
        out_loop:
        for (int y = imgHeight - 1; y >= 0; --y) {
            for (int x = 0; x < imgWidth; ++x) {
                if (bmp.getPixel(x, y) != Color.TRANSPARENT) {
                    largeY = y;
                    break out_loop;
                }
            }
        }
        // Width and height passed are largeX - smallX + 1 and largeY - smallY + 1, so the last
        // content column and row are kept. For a fully transparent bitmap all bounds stay 0, and a
        // 1x1 bitmap is returned.
        return Bitmap.createBitmap(bmp, smallX, smallY, (largeX - smallX + 1), (largeY - smallY + 1));
    }

    /**
     * The drawable must be a BitmapDrawable or the cast throws; the result is a recolored copy,
     * and the resource bitmap is left unchanged.
     */
    public static Bitmap getPrincipalColorBitmap(Context context, int res) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(res);
        // Only pixels exactly equal to opaque #f19933 are swapped; anti-aliased edges or
        // semi-transparent pixels of that hue keep their original value.
        return replaceColor(bitmapDrawable.getBitmap(), Color.parseColor("#f19933"), getPrincipalColor(context));
    }

    public static Bitmap getPrincipalColorBitmap(Context context, Bitmap bitmap) {
        return replaceColor(bitmap, Color.parseColor("#f19933"), getPrincipalColor(context));
    }

    /**
     * Copies all pixels into one int array, replaces exact matches of fromColor, and writes them
     * into a new bitmap with the same size and config; a null source gives null.
     */
    private static Bitmap replaceColor(Bitmap src, int fromColor, int targetColor) {
        if (src == null) {
            return null;
        }
        // Source image size
        int width = src.getWidth();
        int height = src.getHeight();
        // width * height ints are held at once, so a 1000x1000 bitmap needs a 4 MB array.
        int[] pixels = new int[width * height];
        // get pixels
        src.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int x = 0; x < pixels.length; ++x) {
            pixels[x] = (pixels[x] == fromColor) ? targetColor : pixels[x];
        }
        // create result bitmap output
        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());
        // set pixels
        result.setPixels(pixels, 0, width, 0, 0, width, height);

        return result;
    }

    /**
     * Lazy cache: the first call parses preferences, and later calls return the same map object,
     * so a caller that changes its lists changes what every other caller sees.
     */
    public static Map<String, List<Date>> getSpecialDays(Context context) {
        if(specialDays != null) {
            return specialDays;
        }
        specialDays = _getSpecialDays(context);
        return specialDays;
    }

    /**
     * Expects the specianDays preference to hold JSON shaped like {"<day>": {"event_sessions":
     * {"<id>": ["yyyy-MM-dd", ...]}, "timetable_sessions": {...}, "closed": [...], "holidays":
     * [...]}}; dates from both session maps are collected as conflicts.
     */
    private static Map<String, List<Date>> _getSpecialDays(Context context) {
        Map<String, List<Date>> result = new HashMap<>();
        // All three lists exist before parsing starts, so callers always get them, even when the
        // preference is missing or malformed.
        result.put("conflicts", new ArrayList<>());
        result.put("holidays", new ArrayList<>());
        result.put("closed", new ArrayList<>());

        try {
            SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Without the preference, an empty object yields no keys and all three lists stay
            // empty.
            JSONObject data = mPreferences.contains("specianDays") ? new JSONObject(mPreferences.getString("specianDays", null)) : new JSONObject();
            Iterator<String> dataJSONKeys = data.keys();
            while(dataJSONKeys.hasNext()) {
                String date = dataJSONKeys.next();
                // Each day object must have all four keys; a missing one throws JSONException,
                // which the outer catch handles by ending the whole loop and keeping only the
                // dates already added.
                JSONObject dateObject = data.getJSONObject(date);
                JSONObject eventSessionsObject = dateObject.getJSONObject("event_sessions");
                JSONObject timetableSessionsObject = dateObject.getJSONObject("timetable_sessions");
                JSONArray closedArray = dateObject.getJSONArray("closed");
                JSONArray holidaysArray = dateObject.getJSONArray("holidays");
                Iterator<String> eventJSONKeys = eventSessionsObject.keys();
                while (eventJSONKeys.hasNext()) {
                    String session = eventJSONKeys.next();
                    JSONArray sessionArray = eventSessionsObject.getJSONArray(session);
                    for(int i=0; i < sessionArray.length(); i++) {
                        try {
                            // A string that does not match yyyy-MM-dd throws ParseException and is
                            // skipped on its own; parsing uses the default time zone, so each Date
                            // is local midnight.
                            result.get("conflicts").add(new SimpleDateFormat("yyyy-MM-dd").parse(sessionArray.getString(i)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Timetable session dates are merged into the same conflicts list as event dates,
                // and duplicates are kept.
                Iterator<String> timeTableJSONKeys = timetableSessionsObject.keys();
                while (timeTableJSONKeys.hasNext()) {
                    String session = timeTableJSONKeys.next();
                    JSONArray sessionArray = timetableSessionsObject.getJSONArray(session);
                    for(int i=0; i < sessionArray.length(); i++) {
                        try {
                            result.get("conflicts").add(new SimpleDateFormat("yyyy-MM-dd").parse(sessionArray.getString(i)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Closed and holiday dates go to their own lists, one Date for each string that
                // parses.
                for(int i=0; i < closedArray.length(); i++) {
                    try {
                        result.get("closed").add(new SimpleDateFormat("yyyy-MM-dd").parse(closedArray.getString(i)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                for(int i=0; i < holidaysArray.length(); i++) {
                    try {
                        result.get("holidays").add(new SimpleDateFormat("yyyy-MM-dd").parse(holidaysArray.getString(i)));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Resolves a string resource by its name at run time. An unknown name makes getIdentifier
     * return 0, getString then throws, and the method returns an empty string.
     */
    public static String getHtmlFromIcon(Context context, String iconClass) {
        try {
            return context.getString(context.getResources().getIdentifier(iconClass, "string", context.getPackageName()));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Entry point for downloads: on P and older it first makes sure storage write permission is
     * granted, then resolves a file name on a worker thread and hands off to the four-argument
     * overload on the main thread.
     */
    public static void downloadAndPreviewAndSave(Fragment fragment, String url, String mime) {
        if (Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after a permanent denial. A flag tells them apart, so the dialog offering the app
                // settings page is shown only after the permission was already requested.
                if (fragment.shouldShowRequestPermissionRationale(permissions[0]) || !sStoragePermissionRequested) {
                    // Permission has not been granted and must be requested.
                    sStoragePermissionRequested = true;
                    // Request code 1000 identifies this request to the fragment; the method
                    // returns right after, so the download starts only on a later call that finds
                    // the permission granted.
                    fragment.requestPermissions(permissions, 1000);
                } else {
                    // Reached only when the permission was already requested and the rationale is
                    // not offered; Yes opens this app's settings page and falls back to the
                    // general settings screen if that launch throws.
                    ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
                        @Override
                        public void onOkClick(ConfirmationDialog dialog) {
                            dialog.dismiss();
                            try {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", fragment.getActivity().getPackageName(), null));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                fragment.startActivity(intent);
                            } catch (Exception e) {
                                fragment.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                            }
                        }

                        @Override
                        public void onCancelClick(ConfirmationDialog dialog) {
                            dialog.dismiss();
                        }
                    }, fragment.getString(R.string.storage_title), new SpannableString(fragment.getString(R.string.storage_settings_text)), new SpannableString(fragment.getString(R.string.storage_settings_text2)), fragment.getString(R.string.yes), fragment.getString(R.string.no), ContextResourceHelper.getPrincipalColor(fragment.getActivity()), ContextResourceHelper.getPrincipalColor(fragment.getActivity())).show(fragment.getParentFragmentManager(), "dialog");
                }
                return;
            }
        }
        // A fresh single-thread executor per call; calling shutdown right after submitting lets
        // the task finish and then lets the thread end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            URL url_;
            @Override
            public void run() {
                try {
                    url_ = new URL(url);
                    // Sends the WebView cookies stored for this URL, so the request carries the
                    // same session; getCookie returns null when there are none.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    HttpURLConnection connection = (HttpURLConnection) url_.openConnection();
                    connection.setRequestProperty("Cookie", cookie);
                    // A HEAD request fetches only headers, and redirects are not followed, so the
                    // name comes from the first response.
                    connection.setRequestMethod("HEAD");
                    connection.setInstanceFollowRedirects(false);
                    connection.connect();
                    // nombre original del archivo
                    String headerContentDisposition = connection.getHeaderField("Content-Disposition");
                    String fileName = "";
                    if (headerContentDisposition != null && headerContentDisposition.contains("filename=")) {
                        // Takes what follows filename= and strips the quotes, so attachment;
                        // filename="plan.pdf" gives plan.pdf.
                        fileName = headerContentDisposition.split("filename=")[1].replace("filename=", "").replace("\"", "").trim();
                    } else {
                        // Without that header the last path segment is used without its query, so
                        // .../files/plan.pdf?v=2 gives the extension pdf and the name plan.pdf; a
                        // segment lacking that extension gets it appended.
                        try {
                            String extension = MimeTypeMap.getFileExtensionFromUrl(url_.toString());
                            if (!TextUtils.isEmpty(extension)) {
                                fileName = url.split("/")[url.split("/").length - 1].split("\\?")[0];
                                if (!fileName.endsWith(extension)) {
                                    fileName = fileName.split("\\?")[0] + "." + extension;
                                }
                            }
                        } catch (Exception ignored) {}
                        // Last resort: the current time in milliseconds plus the extension
                        // MimeTypeMap maps to the given mime type.
                        if (TextUtils.isEmpty(fileName)) {
                            fileName = String.format("%d.%s", System.currentTimeMillis(), MimeTypeMap.getSingleton().getExtensionFromMimeType(mime));
                        }
                    }
                    String finalFileName = fileName;
                    // Posted back to the main thread because the second stage shows progress
                    // dialogs and alerts on the fragment.
                    handler.post(() -> downloadAndPreviewAndSave(fragment, url_.toString(), finalFileName, mime));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.post(() -> Toast.makeText(fragment.getContext(), R.string.error_downloading_file, Toast.LENGTH_LONG).show());
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Opens the URL in an external app and passes the session cookie and a token Authorization
     * header as Browser.EXTRA_HEADERS, so token abc is sent as Token "abc".
     * ActivityNotFoundException is not caught here and reaches the caller if no app handles the
     * URL.
     */
    public static void browseUrl(Context context, String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Bundle headers = new Bundle();
        headers.putString("Cookie", HttpClient.getCookie());
        headers.putString("Authorization", String.format("Token \"%s\"", HttpClient.getAuthToken()));
        myIntent.putExtra(android.provider.Browser.EXTRA_HEADERS, headers);
        context.startActivity(myIntent);
    }

    /**
     * Downloads the URL into the app-specific downloads directory under the base file name, then
     * publishes and opens the result. Progress dialogs appear only for BaseFragment and
     * BaseDialogFragment hosts; other fragments get no progress feedback.
     */
    public static void downloadAndPreviewAndSave(Fragment fragment, String url, String fileName, String mime) {
        File storageDir = getStorageDir(fragment.getContext());
        // baseFileName strips any directory part from a server-supplied name, so a/b/plan.pdf is
        // written as plan.pdf inside storageDir.
        String name = baseFileName(fileName);
        File dstFile = new File(storageDir.getAbsolutePath(), name);
        String dstPath = dstFile.getAbsolutePath();
        new DownloadFileFromURL(new DownloadFileFromURL.OnDownloadFileFromUrlListener() {

            @Override
            public void setProgress(int progress) {

            }

            @Override
            public void onStart() {
                if(fragment instanceof BaseFragment) {
                    ((BaseFragment)fragment).showProgressDialog(true);
                } else if(fragment instanceof BaseDialogFragment) {
                    ((BaseDialogFragment)fragment).showProgressDialog(true);
                }
            }

            @Override
            public void onFinishOk() {
                if(fragment instanceof BaseFragment) {
                    ((BaseFragment)fragment).showProgressDialog(false);
                } else if(fragment instanceof BaseDialogFragment) {
                    ((BaseDialogFragment)fragment).showProgressDialog(false);
                }
                // Q and later publish through MediaStore; older versions write straight into
                // public Downloads, which needs the permission checked in the entry overload.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    saveInDownloadFolderAndPreviewFrom30();
                } else {
                    saveInDownloadFolderAndPreviewBellow30();
                }
            }

            // Copies the private file into Downloads/<package name> on a worker thread, then opens
            // it on the main thread. The private file is deleted only when the public copy
            // succeeded and its open did not throw.
            private void saveInDownloadFolderAndPreviewBellow30() {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                executor.execute(() -> {
                    File outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fragment.getContext().getOpPackageName());
                    if (!outputDir.exists()) {
                        // mkdir creates only the last level, so the public Downloads folder must
                        // already exist; its result is not checked, and a failure shows up as a
                        // failed copy.
                        outputDir.mkdir(); //folder if does not exist
                    }
                    File downloadedFile = new File(outputDir, name);
                    boolean copied = false;
                    try {
                        // A failed copy leaves copied false, so the open below targets the
                        // private file instead.
                        IOUtils.copy(new FileInputStream(dstFile), new FileOutputStream(downloadedFile));
                        copied = true;
                    } catch (Exception ignored) {
                    }
                    boolean finalCopied = copied;
                    handler.post(() -> {
                        boolean ok;
                        try {
                            ContextResourceHelper.openFile(fragment.getContext(), finalCopied ? downloadedFile : dstFile, mime);
                            ok = finalCopied;
                        } catch (Exception e) {
                            ContextResourceHelper.openFile(fragment.getContext(), dstFile, mime);
                            ok = false;
                        }
                        try {
                            if (ok && dstFile != null && dstFile.exists()) {
                                dstFile.delete();
                            }
                        } catch (Exception ignored) {
                        }
                    });
                });
                executor.shutdown();
            }

            // Hands the private file to MediaStoreHelper, which returns a Uri for the published
            // document or null. With a Uri, the published copy is opened and the private file
            // deleted; with null, the private file is opened and kept.
            private void saveInDownloadFolderAndPreviewFrom30() {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Handler handler = new Handler(Looper.getMainLooper());
                executor.execute(() -> {
                    Uri savedUri = null;
                    try {
                        FileInputStream in = new FileInputStream(dstFile);
                        savedUri = MediaStoreHelper.saveDocument(fragment.getContext(), in,
                                mime, name, fragment.getContext().getPackageName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Uri finalSavedUri = savedUri;
                    handler.post(() -> {
                        if (finalSavedUri != null) {
                            ContextResourceHelper.openUri(fragment.getContext(), finalSavedUri, mime);
                            try {
                                if (dstFile != null && dstFile.exists()) {
                                    dstFile.delete();
                                }
                            } catch (Exception ignored) {
                            }
                        } else {
                            ContextResourceHelper.openFile(fragment.getContext(), dstFile, mime);
                        }
                    });
                });
                executor.shutdown();
            }

            @Override
            public void onFinishKo() {
                if(fragment instanceof BaseFragment) {
                    ((BaseFragment)fragment).showProgressDialog(false);
                } else if(fragment instanceof BaseDialogFragment) {
                    ((BaseDialogFragment)fragment).showProgressDialog(false);
                }
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(fragment.getContext(), R.style.AlertDialog);
                dlgAlert.setMessage(R.string.error_downloading_file);
                dlgAlert.setTitle(R.string.error);
                dlgAlert.setCancelable(false);
                dlgAlert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                dlgAlert.show();
            }
        }).execute(url, dstPath);
    }

    /**
     * Before Q the content is copied to a package-named folder under public Downloads and
     * opened through FileProvider. Q and newer store it through MediaStoreHelper and open
     * nothing if no Uri comes back.
     */
    public static void previewUri(Fragment fragment, Uri src, String fileName, String mime) {
        // Only the last path segment of fileName is used as the target name.
        String name = baseFileName(fileName);
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            // Streams the content Uri into the public copy on a worker thread; a failed copy is
            // ignored, the open is still attempted on that path, and any failure there is reported
            // by openFile's own toast.
            executor.execute(() -> {
                File outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fragment.getContext().getOpPackageName());
                if (!outputDir.exists()) {
                    outputDir.mkdir(); //folder if does not exist
                }
                File downloadedFile = new File(outputDir, name);
                try {
                    IOUtils.copy(fragment.getContext().getContentResolver().openInputStream(src), new FileOutputStream(downloadedFile));
                } catch (Exception ignored) {
                }
                handler.post(() -> {
                    try {
                        openFile(fragment.getContext(), downloadedFile, mime);
                    } catch (Exception ignored) {
                    }
                });
            });
            executor.shutdown();
        } else {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            // The content stream goes straight to MediaStoreHelper; failures are logged and leave
            // savedUri null, so nothing is opened.
            executor.execute(() -> {
                Uri savedUri = null;
                try {
                    savedUri = MediaStoreHelper.saveDocument(fragment.getContext(), fragment.getContext().getContentResolver().openInputStream(src),
                            mime, name, fragment.getContext().getPackageName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Uri finalSavedUri = savedUri;
                handler.post(() -> {
                    if (finalSavedUri != null) {
                        ContextResourceHelper.openUri(fragment.getContext(), finalSavedUri, mime);
                    }
                });
            });
            executor.shutdown();
        }
    }

    /**
     * Turns backslashes into slashes and keeps what follows the last one, so C:\docs\a.pdf and
     * docs/a.pdf both give a.pdf; a name with no separator is returned whole, and null passes
     * through.
     */
    private static String baseFileName(String fileName) {
        if (fileName == null) return null;
        String name = fileName.replace('\\', '/');
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** App-specific downloads directory used for downloaded and captured files */
    public static File getStorageDir(Context context){
        // getExternalFilesDir needs no storage permission, and files placed there are removed when
        // the app is uninstalled.
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * createTempFile inserts a random number between prefix and suffix and creates the empty file,
     * giving names like JPEG_<yyyyMMdd_HHmmss>_<digits>.jpg that stay unique even within the same
     * second.
     */
    public static File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getStorageDir(context);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }
    /**
     * Same scheme as createImageFile, with an MP4_ prefix and a .mp4 suffix.
     */
    public static File createVideoFile(Context context) throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "MP4_" + timeStamp + "_";
        File storageDir = getStorageDir(context);
        File video = File.createTempFile(
                videoFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        return video;
    }

    /**
     * Weighted sum of the channels using luma coefficients 0.299, 0.587 and 0.114, scaled to 0..1;
     * alpha is ignored. Anything at 0.2 or above counts as light, so pure red (0.299) is light and
     * pure blue (0.114) is not.
     */
    public static final boolean isLightColor(int color)
    {
        double brightness = 0.299 * Color.red(color) / 255 + 0.587 * Color.green(color) / 255 + 0.114 * Color.blue(color) / 255;
        return !(brightness < 0.2);
    }

    /**
     * Classifies by prefix in the order audio, video, image, then checks for a /pdf suffix;
     * application/pdf gives the pdf label and text/plain the generic file label. A null mimeType
     * throws NullPointerException.
     */
    public static String getFriendlyMimeType(Context context, String mimeType) {
        if(mimeType.startsWith("audio")) {
            return context.getString(R.string.audio);
        } else if(mimeType.startsWith("video")) {
            return context.getString(R.string.video);
        } else if(mimeType.startsWith("image")) {
            return context.getString(R.string.image);
        } else if(mimeType.endsWith("/pdf")) {
            return context.getString(R.string.pdf);
        }
        return context.getString(R.string.file);
    }
}
