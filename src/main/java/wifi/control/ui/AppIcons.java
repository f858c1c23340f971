/*
 * Maps named icons to single-character strings and draws them through an icon font bundled in the
 * app assets. Each constant is one codepoint from U+F100 to U+F166, in the Unicode Private Use
 * Area, so it has no standard glyph and only shows the intended picture when the TextView uses the
 * font loaded by init. The font lives in one static field shared by the whole process, so init
 * must run once, with any Context, before setIcon has any effect. setIcon then applies the font
 * and the chosen character to a TextView together.
 */
package wifi.control.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class AppIcons {
    /**
     * The codepoints run without gaps from 0xF100 here to 0xF166 at the end, 103 constants in all,
     * and each trailing hex comment repeats its escape value. Which picture a codepoint shows is
     * decided by the glyph table inside the font file, not by this class, so a name and its escape
     * must agree with that file; nothing here checks it.
     */
    public static final String Add_Image = "\uf100";      // 0xF100
    public static final String Air_Conditioner_Filled = "\uf101";// 0xF101
    public static final String Android_Tablet = "\uf102";                       // 0xF102
    public static final String Arrow = "\uf103";      // 0xF103
    public static final String Calendar = "\uf104";      // 0xF104
    public static final String Callback = "\uf105";   // 0xF105
    public static final String Camera = "\uf106";                  // 0xF106
    /**
     * Drawn in a plain system font these strings show as an empty box or nothing, because
     * private-use codepoints have no shared meaning; the typeface set in setIcon is what gives
     * them a shape.
     */
    public static final String Checkmark = "\uf107"; // 0xF107
    public static final String Cloud_Checked = "\uf108";                // 0xF108
    public static final String Controller_Filled = "\uf109";                  // 0xF109
    public static final String Copy = "\uf10a";                                     // 0xF10A
    public static final String Data_Backup = "\uf10b"; // 0xF10B
    public static final String Delete = "\uf10c";             // 0xF10C
    /**
     * Names with a numeric suffix, such as this one, Menu_2_2 or Phone_2, are separate codepoints
     * with their own glyphs, not aliases of the unsuffixed name.
     */
    public static final String Delete_2 = "\uf10d";                  // 0xF10D
    public static final String Double_Tap = "\uf10e";                              // 0xF10E
    public static final String Down = "\uf10f";                               // 0xF10F
    public static final String Download = "\uf110";                                        // 0xF110
    public static final String Download_From_The_Cloud = "\uf111"; // 0xF111
    public static final String Ellipse_Filled = "\uf112";                          // 0xF112
    public static final String End_Call = "\uf113";                           // 0xF113
    public static final String Engineering = "\uf114";                        // 0xF114
    public static final String External = "\uf115";                                    // 0xF115
    public static final String Fan = "\uf116";                                         // 0xF116
    public static final String Fill_Color = "\uf117";                                   // 0xF117
    public static final String Film_Reel = "\uf118";                               // 0xF118
    public static final String Folder = "\uf119";                                          // 0xF119
    public static final String Gallery = "\uf11a";                                         // 0xF11A
    public static final String Greentech = "\uf11b";                               // 0xF11B
    public static final String Hdmi_Cable_Filled = "\uf11c";                        // 0xF11C
    public static final String Hdtv = "\uf11d";                                             // 0xF11D
    public static final String Help = "\uf11e";                                            // 0xF11E
    public static final String High_Volume = "\uf11f";                                     // 0xF11F
    public static final String Home = "\uf120";                                            // 0xF120
    public static final String Idea = "\uf121";                                            // 0xF121
    public static final String Infinity = "\uf122";                                        // 0xF122
    public static final String Infrared = "\uf123";                                        // 0xF123
    public static final String Invisible = "\uf124";                                       // 0xF124
    public static final String Keyboard = "\uf125";                                        // 0xF125
    public static final String Laser_Beam = "\uf126";                              // 0xF126
    public static final String Led_Diode = "\uf127";                               // 0xF127
    public static final String Left = "\uf128";                                       // 0xF128
    public static final String Left_Up_2 = "\uf129";                                       // 0xF129
    public static final String List = "\uf12a";                                       // 0xF12A
    public static final String Loudspeaker = "\uf12b";                                     // 0xF12B
    public static final String Low_Volume = "\uf12c";                              // 0xF12C
    public static final String Lowercase = "\uf12d";                                         // 0xF12D
    public static final String Menu = "\uf12e";                                             // 0xF12E
    public static final String Menu_2 = "\uf12f";                                        // 0xF12F
    public static final String Menu_2_2 = "\uf130";                                          // 0xF130
    public static final String Minus = "\uf131";                                          // 0xF131
    public static final String Missed_Call = "\uf132";                            // 0xF132
    public static final String Music_Record = "\uf133";                                    // 0xF133
    public static final String New = "\uf134";                                   // 0xF134
    public static final String Next = "\uf135";                                             // 0xF135
    public static final String No_Connection = "\uf136";                               // 0xF136
    public static final String Organization = "\uf137";                         // 0xF137
    public static final String Paint_Palette_Filled = "\uf138";                   // 0xF138
    public static final String Parallel_Tasks = "\uf139";                             // 0xF139
    public static final String Pencil = "\uf13a";                                                // 0xF13A
    public static final String Phone = "\uf13b";                                                // 0xF13B
    public static final String Phone_2 = "\uf13c";                                              // 0xF13C
    public static final String Phone_Disconnected = "\uf13d";                   // 0xF13D
    public static final String Phone_Disconnected_2 = "\uf13e";                            // 0xF13E
    public static final String Picture = "\uf13f";                                           // 0xF13F
    public static final String Pinch = "\uf140";                                                // 0xF140
    public static final String Play = "\uf141";                                                 // 0xF141
    public static final String Plus = "\uf142";                                                 // 0xF142
    public static final String Plus_2 = "\uf143";                                         // 0xF143
    /**
     * The names are in alphabetical order and the codepoints rise in that same order, but each
     * escape is written out by hand rather than computed, so inserting a name changes no existing
     * value.
     */
    public static final String Previous = "\uf144";                                                      // 0xF144
    public static final String Processor = "\uf145";                                  // 0xF145
    public static final String Record = "\uf146";                                          // 0xF146
    public static final String Remote_Control = "\uf147";                                   // 0xF147
    public static final String Reply = "\uf148";                                                // 0xF148
    public static final String Right = "\uf149";                                              // 0xF149
    public static final String Robot = "\uf14a";                                             // 0xF14A
    public static final String Satellite_Sending_Signal = "\uf14b";              // 0xF14B
    public static final String Search = "\uf14c";                                          // 0xF14C
    public static final String Sent = "\uf14d";                                             // 0xF14D
    public static final String Serial_Tasks = "\uf14e";                           // 0xF14E
    public static final String Settings = "\uf14f";                                        // 0xF14F
    public static final String Shake_Phone = "\uf150";                                        // 0xF150
    public static final String Share = "\uf151";                                          // 0xF151
    public static final String Spread = "\uf152";                                               // 0xF152
    public static final String Sun = "\uf153";                                                // 0xF153
    public static final String Sunrise = "\uf154";                                            // 0xF154
    public static final String Sunset = "\uf155";                                        // 0xF155
    public static final String Swipe_Down = "\uf156";                                      // 0xF156
    public static final String Swipe_Left = "\uf157";                                      // 0xF157
    public static final String Swipe_Right = "\uf158";                                            // 0xF158
    public static final String Swipe_Up = "\uf159";                               // 0xF159
    public static final String Synchronize = "\uf15a";                                           // 0xF15A
    public static final String Tap = "\uf15b";                                                 // 0xF15B
    public static final String Time = "\uf15c";                                    // 0xF15C
    public static final String Two_Finger_Double_Tap = "\uf15d";                   // 0xF15D
    public static final String Two_Finger_Swipe_Down = "\uf15e";                    // 0xF15E
    public static final String Two_Finger_Swipe_Left = "\uf15f";                   // 0xF15F
    public static final String Two_Finger_Swipe_Right = "\uf160";                  // 0xF160
    public static final String Two_Finger_Swipe_Up = "\uf161";                      // 0xF161
    public static final String Two_Finger_Tap = "\uf162";                            // 0xF162
    public static final String Up = "\uf163";                                           // 0xF163
    public static final String Video_Projector = "\uf164";                             // 0xF164
    public static final String Visible = "\uf165";                                            // 0xF165
    /**
     * Last value of the range; a further icon would need whatever codepoint the font gives it,
     * which need not be 0xF167.
     */
    public static final String Wi_Fi = "\uf166";                                     // 0xF166

    /**
     * Stays null until init runs and is never cleared or replaced afterwards; being static, one
     * Typeface is reused for every TextView instead of re-reading the asset for each view.
     */
    private static Typeface ICON_FONT;

    /**
     * Only a call that finds the field null reads the asset; later calls return after the null
     * check, so calling this from several activities costs almost nothing. The context is used
     * only for its AssetManager and is not kept.
     */
    public static void init(Context context) {
        if (ICON_FONT == null)
            ICON_FONT = Typeface.createFromAsset(context.getAssets(), "fonts/icons8.ttf");
    }

    /**
     * Does nothing when init has not run: the TextView keeps its previous text and typeface, so a
     * missing init shows up as an unchanged label rather than an error. Example: setIcon(tv,
     * AppIcons.Wi_Fi) before init leaves tv as it was; after init it sets tv to the single
     * character U+F166 drawn in the icon font.
     */
    public static void setIcon(TextView tv, String icon) {
        if (ICON_FONT != null) {
            // The typeface goes on together with the text; text set without it would be drawn in
            // the view's normal font, where the private-use character has no glyph.
            tv.setTypeface(ICON_FONT);
            tv.setText(icon);
        }
    }
}
