/*
 * Supplies the colors a Swing UI uses for classes, methods, durations, days, hours, diffs, log
 * entries, file headers and messages. ColorSet is the base palette, and every getter in it returns
 * black. ColorSetDefault and ColorSetReduced fill the full palette once at construction through a
 * chain of init steps. ColorSetDelegation forwards each call to a swappable inner set and notifies
 * listeners when the set is swapped. MenuItem keeps one delegation, the stored "reducedColor"
 * preference and its own check mark in step.
 */
package csl.infolab;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;

/**
 * Base palette; subclasses override the getters, and any getter not overridden yields black.
 */
public class ColorSet {
    /**
     * Shared instances, created on the first call of the matching getter and reused afterwards, so
     * both menu states switch between the same two objects.
     */
    static ColorSet defaultColorSet;
    static ColorSet reducedColorSet;

    /**
     * Reads the "reducedColor" flag from the user preference node for this class's package; it is
     * false when the key has never been written.
     */
    public static boolean isPrefsColorReduced() {
        return Preferences.userNodeForPackage(ColorSet.class).getBoolean("reducedColor", false);
    }

    /**
     * Stores the flag under the same key that isPrefsColorReduced reads.
     */
    public static void setPrefsColorReduced(boolean reduced) {
        var prefs = Preferences.userNodeForPackage(ColorSet.class);
        prefs.putBoolean("reducedColor", reduced);
        // sync pushes the change to the backing store now; a failure is only printed, and the call
        // still returns normally.
        try {
            prefs.sync();
        } catch (Exception ex) {
            System.err.println("setPrefsColorReduced : " + ex);
        }
    }

    /**
     * Created only when first requested, so its palette arrays are built only if the default set
     * is ever used.
     */
    public static ColorSet getDefaultColorSet() {
        if (defaultColorSet == null) {
            defaultColorSet = new ColorSetDefault();
        }
        return defaultColorSet;
    }

    public static ColorSet getReducedColorSet() {
        if (reducedColorSet == null) {
            reducedColorSet = new ColorSetReduced();
        }
        return reducedColorSet;
    }

    /**
     * Base getters return black whatever the argument, so ColorSet works as a fallback that draws
     * everything in black.
     */
    public Color getClassColor(int index) {
        return Color.black;
    }

    public Color getMethodColor(int index) {
        return Color.black;
    }

    public Color getBooleanResultColor(Object value) {
        return Color.black;
    }

    public Color getUpdatedColor(boolean updated) {
        return Color.black;
    }

    /**
     * Splits the lookup into a bucket index and a color for that bucket, so subclasses need to
     * override only getDurationColorForIndex to recolor all 15 buckets.
     */
    public Color getDurationColor(Duration duration) {
        return getDurationColorForIndex(getDurationColorIndex(duration));
    }

    /**
     * Maps a duration to one of 15 buckets, 0 to 14. Under a day, the buckets are 90-minute steps:
     * 100 minutes gives 1 and 5 hours (300 minutes) gives 3. From one day on, the whole-day count
     * decides: 1 day 5 hours has days = 1, which gives 5, and 45 days gives 11.
     */
    public int getDurationColorIndex(Duration duration) {
        long days = duration.toDays();
        // toDays truncates, so any negative duration also lands here, and its negative minute
        // count returns 0.
        if (days < 1) {
            long minutes = duration.toMinutes();
            if (minutes < 90) {
                return 0;
            } else if (minutes < 180) {
                return 1;
            } else if (minutes < 270) {
                return 2;
            } else if (minutes < 360) {
                return 3;
            } else {
                return 4;
            }
        } else if (days < 2) {
            return 5;
        } else if (days < 3) {
            return 6;
        } else if (days < 7) { //1w
            return 7;
        } else if (days < 14) { //2w
            return 8;
        } else if (days < 21) { //3w
            return 9;
        } else if (days < 30) { //~1m
            return 10;
        } else if (days < 90) { //~3m
            return 11;
        } else if (days < 180) { //~6m
            return 12;
        } else if (days < 365) { //~1y
            return 13;
        } else {
            // A year or more, including very long durations, shares the last bucket.
            return 14;
        }
    }

    /**
     * Receives an index from getDurationColorIndex; subclasses index their 15-entry array with it.
     */
    public Color getDurationColorForIndex(int index) {
        return Color.black;
    }

    /**
     * Subclasses derive this color from the description's hashCode, so equal strings always get
     * equal colors.
     */
    public Color getColorForDescription(String description) {
        return Color.black;
    }

    /** e.g., for log entries, outputs, and diffs*/
    public enum ColorType {EntryFileInclusion, EntryGeneration, EntryMissing, EntryExtra, EntryExtraMissing, EntryOther,
        FileHeaderIndex, FileHeaderTest, FileHeaderFile, FileHeaderDir, FileHeaderFileDefault, FileHeaderBorder, FileHeaderResultOk, FileHeaderResultFailure,
        DiffInsert, DiffChange, DiffDelete,
        DiffHighlightInsert, DiffHighlightChange, DiffHighlightWillBeDeleted, DiffHighlightWillBeChanged,
        MessageOkBackground, MessageOkForeground, MessageFailureBackground, MessageFailureForeground}

    /** default = black */
    public Color getColor(ColorType type) {
        return Color.black;
    }

    /** for an exercise */
    public Color getExerciseColor(String name) {
        return Color.black;
    }
    /**
     * Day and hour colors are looked up from the time's day of week and hour of day in
     * ColorSetDefault.
     */
    public Color getDayColor(OffsetDateTime time) {
        return Color.black;
    }
    public Color getHourColor(OffsetDateTime time) {
        return Color.black;
    }

    /**
     * Wraps another ColorSet so that UI code can hold one object while the palette behind it is
     * swapped at run time.
     */
    public static class ColorSetDelegation extends ColorSet {
        /**
         * Every forwarding getter dereferences this, so it must be non-null before any color is
         * requested.
         */
        protected ColorSet colorSet;
        /**
         * Notified in registration order on every setColorSet call; the same consumer may be added
         * twice and is then called twice.
         */
        protected List<Consumer<ColorSetDelegation>> listeners = new ArrayList<>();
        public ColorSetDelegation(ColorSet colorSet) {
            this.colorSet = colorSet;
        }
        public void addListener(Consumer<ColorSetDelegation> c) { listeners.add(c); }
        /**
         * List.remove drops only the first matching registration.
         */
        public void removeListener(Consumer<ColorSetDelegation> c) { listeners.remove(c); }
        /**
         * Listeners are called even when the new set is the same object as the old one, and they
         * run after the field is updated, so they see the new set.
         */
        public void setColorSet(ColorSet colorSet) {
            this.colorSet = colorSet;
            listeners.forEach(c -> c.accept(this));
        }
        public ColorSet getColorSet() { return colorSet; }

        /**
         * Each getter delegates to the current inner set, so a swap takes effect on the next call
         * without rebuilding callers.
         */
        public Color getClassColor(int index) { return colorSet.getClassColor(index); }
        public Color getMethodColor(int index) { return colorSet.getMethodColor(index); }
        public Color getBooleanResultColor(Object value) { return colorSet.getBooleanResultColor(value); }
        public Color getDurationColor(Duration duration) { return colorSet.getDurationColor(duration); }
        public int getDurationColorIndex(Duration duration) { return colorSet.getDurationColorIndex(duration); }
        public Color getDurationColorForIndex(int index) { return colorSet.getDurationColorForIndex(index); }
        public Color getColorForDescription(String description) { return colorSet.getColorForDescription(description); }
        public Color getColor(ColorSet.ColorType type) { return colorSet.getColor(type); }
        public Color getExerciseColor(String name) { return colorSet.getExerciseColor(name); }
        public Color getUpdatedColor(boolean updated) { return colorSet.getUpdatedColor(updated); }

        public Color getDayColor(OffsetDateTime time) { return colorSet.getDayColor(time); }

        public Color getHourColor(OffsetDateTime time) { return colorSet.getHourColor(time); }
    }

    /**
     * Full palette in muted and semi-transparent colors. Fields are filled only by the init steps,
     * which subclasses override to change individual groups.
     */
    public static class ColorSetDefault extends ColorSet {
        protected Color okColor, noColor;
        /**
         * Holds 15 entries, matching the indices 0 to 14 from getDurationColorIndex.
         */
        protected Color[] durationColors;
        protected Color fileHeaderIndexColor, fileHeaderTestColor,
                fileHeaderFileColor, fileHeaderDirColor, fileHeaderFileDefaultColor,
                fileHeaderBorder;
        protected Color fileHeaderResultOk, fileHeaderResultFailure;

        protected Color entryFileInclusionColor, entryGenerationColor, entryMissingColor, entryExtraColor, entryExtraMissingColor, entryOtherColor;

        protected Color insertColor, changeColor, deleteColor;
        protected Color diffHighlightInsertColor, diffHighlightChangeColor,
                diffHighlightWillBeDeletedColor, diffHighlightWillBeChangedColor;

        protected Color messageOkForegroundColor, messageOkBackgroundColor, messageFailureForegroundColor, messageFailureBackgroundColor;
        /**
         * Day colors are indexed by day of week and hour colors by the four six-hour bands in
         * getHourColor.
         */
        protected Color[] dayColors;
        protected Color[] hourColors;
        protected Color[] exerciseColors;

        /**
         * Calls the overridable init from the constructor, so an override runs before any subclass
         * field initializer.
         */
        public ColorSetDefault() {
            init();
        }

        /**
         * The steps write separate fields, so their order matters only to subclasses whose steps
         * read shared arrays.
         */
        protected void init() {
            initDurationColors();
            initDayHourColors();
            initBooleanColors();
            initExerciseColors();
            initFileHeaderColors();
            initDiffColors();
            initEntryColors();
            initMessageColors();
        }

        protected void initDurationColors() {
            // Entry i is the color for bucket i of getDurationColorIndex; the per-line comments
            // give each bucket's upper bound.
            durationColors = new Color[]{
                    new Color(35, 188, 103), // < 1.5h
                    new Color(71, 165, 88), // < 3h
                    new Color(105, 156, 129), // < 4.5h
                    new Color(110, 166, 136), // < 6h
                    new Color(199, 177, 89), // > 6h
                    new Color(59, 177, 202), // < 2d
                    new Color(207, 77, 69), // < 3d
                    new Color(147, 34, 93), // < 1w
                    new Color(127, 68, 115), // < 2w
                    new Color(96, 79, 161), // < 3w
                    new Color(126, 114, 171), // < 1m
                    new Color(54, 87, 161), // < 3m
                    new Color(85, 126, 161), // < 6m
                    new Color(142, 115, 88), // < 1y
                    new Color(106, 122, 124), // > 1y
            };
        }

        protected void initDayHourColors() {
            // Seven entries, one per DayOfWeek ordinal, from Monday at 0 to Sunday at 6.
            dayColors = new Color[]{
                    Color.getHSBColor(0.15f, 0.83f, 0.65f),
                    Color.getHSBColor(0.1f, 0.83f, 0.65f),
                    Color.getHSBColor(0.6f, 0.83f, 0.65f),
                    Color.getHSBColor(0.3f, 0.83f, 0.65f),
                    Color.getHSBColor(0.16f, 0.83f, 0.65f),
                    Color.getHSBColor(0.68f, 0.83f, 0.65f),
                    Color.getHSBColor(0.95f, 0.83f, 0.65f),
            };
            // Entries for hours 4 to 9, 10 to 15, 16 to 21, and 22 to 3, in that order.
            hourColors = new Color[]{
                    Color.getHSBColor(0.22f, 0.46f, 0.55f), // yellow-green
                    Color.getHSBColor(0.19f, 0.66f, 0.73f), // yellow: higher sat
                    Color.getHSBColor(0.56f, 0.66f, 0.87f), // blue: higher bright
                    Color.getHSBColor(0.56f, 0.53f, 0.64f),
            };
        }

        protected void initBooleanColors() {
            okColor = new Color(35, 188, 103);
            noColor = Color.gray;
        }

        protected void initExerciseColors() {
            // Alpha 100 of 255 keeps these tints translucent; getExerciseColor picks one of the
            // five by name hash.
            exerciseColors = new Color[]{
                    new Color(150, 100, 100, 100),
                    new Color(100, 150, 100, 100),
                    new Color(100, 100, 150, 100),
                    new Color(100, 150, 150, 100),
                    new Color(150, 150, 100, 100),
            };
        }

        protected void initFileHeaderColors() {
            fileHeaderIndexColor = new Color(233, 142, 195, 100);
            fileHeaderTestColor = new Color(50, 100, 180, 100);
            fileHeaderFileColor = new Color(10, 10, 250);
            fileHeaderFileDefaultColor = new Color(100, 100, 100, 50);
            fileHeaderDirColor = new Color(100, 100, 100);
            fileHeaderBorder = Color.gray;

            fileHeaderResultOk = new Color(35, 188, 103, 100);
            fileHeaderResultFailure = new Color(170, 80, 120, 100);
        }

        protected void initDiffColors() {
            insertColor = Color.getHSBColor(0.35f, 0.65f, 0.72f);
            changeColor = Color.getHSBColor(0.62f, 0.53f, 0.75f);
            deleteColor = Color.getHSBColor(0.02f, 0.44f, 0.63f);

            diffHighlightChangeColor = new Color(180, 230, 250, 200);
            diffHighlightInsertColor = new Color(180, 250, 110, 100);
            diffHighlightWillBeDeletedColor = new Color(250, 200, 230, 100);
            diffHighlightWillBeChangedColor = new Color(250, 230, 200, 100);
        }

        protected void initEntryColors() {
            entryFileInclusionColor = new Color(100, 100, 180);
            entryGenerationColor = new Color(100, 160, 100);
            entryMissingColor = new Color(200, 100, 100);
            entryExtraColor = new Color(80, 140, 170);
            entryExtraMissingColor = new Color(200, 100, 100);
            entryOtherColor = Color.black;
        }

        protected void initMessageColors() {
            messageOkForegroundColor = new Color(230, 230, 230);
            messageOkBackgroundColor = new Color(0x3a, 0x50, 0x3a);
            messageFailureForegroundColor = new Color(250, 185, 183);
            messageFailureBackgroundColor = new Color(0x3a, 0x2c, 0x29);
        }

        /**
         * Index 0 is gray. Other indices cycle through five hues: index 1 gives hue 0.2, and index
         * 6 gives the same hue again, since 6 % 5 = 1.
         */
        public Color getClassColor(int index) {
            if (index == 0) {
                return Color.gray;
            }
            float position = (index % 5) / 5f;
            return Color.getHSBColor(position, 0.7f, 0.55f);
        }

        /**
         * Same scheme as getClassColor, but with 30 hues and lower brightness; index 31 repeats
         * the color of index 1.
         */
        public Color getMethodColor(int index) {
            if (index == 0) {
                return Color.gray;
            }
            float position = (index % 30) / 30f;
            return Color.getHSBColor(position, 0.7f, 0.40f);
        }

        /**
         * Only a value equal to Boolean.TRUE gets okColor; null, false and any other object, such
         * as the string "true", get noColor.
         */
        public Color getBooleanResultColor(Object value) {
            if (value == null) {
                return noColor;
            } else if (value.equals(Boolean.TRUE)) {
                return okColor;
            } else {
                return noColor;
            }

        }

        public Color getUpdatedColor(boolean updated) {
            if (updated) {
                return Color.black;
            } else {
                return Color.gray;
            }
        }

        /**
         * Out-of-range indices give gray instead of throwing, so a bucket index outside 0 to 14 is
         * still drawn.
         */
        public Color getDurationColorForIndex(int index) {
            if (0 <= index && index < durationColors.length) {
                return durationColors[index];
            } else {
                return Color.gray;
            }
        }

        /**
         * Spreads hashes over hues 0.15 to 0.75. A hash ending in 40 gives position 0.4, and hue
         * 0.15 + 0.6 * 0.4 = 0.39.
         */
        public Color getColorForDescription(String desc) {
            float position = (desc.hashCode() % 100) / 100f;
            float min = 0.15f;
            float range = 0.75f - min;
            return Color.getHSBColor(min + range * position, 0.6f, 0.5f);
        }

        /**
         * Every ColorType constant has its own case; a null type makes the switch throw
         * NullPointerException.
         */
        public Color getColor(ColorType type) {
            switch (type) {
                case EntryFileInclusion: return entryFileInclusionColor;
                case EntryGeneration: return entryGenerationColor;
                case EntryMissing: return entryMissingColor;
                case EntryExtra: return entryExtraColor;
                case EntryExtraMissing: return entryExtraMissingColor;
                case EntryOther: return entryOtherColor;

                case FileHeaderIndex:
                    return fileHeaderIndexColor;
                case FileHeaderTest:
                    return fileHeaderTestColor;
                case FileHeaderFile:
                    return fileHeaderFileColor;
                case FileHeaderDir:
                    return fileHeaderDirColor;
                case FileHeaderBorder:
                    return fileHeaderBorder;
                case FileHeaderFileDefault:
                    return fileHeaderFileDefaultColor;
                case FileHeaderResultOk:
                    return fileHeaderResultOk;
                case FileHeaderResultFailure:
                    return fileHeaderResultFailure;

                case DiffInsert:
                    return insertColor;
                case DiffChange:
                    return changeColor;
                case DiffDelete:
                    return deleteColor;

                case DiffHighlightInsert:
                    return diffHighlightInsertColor;
                case DiffHighlightChange:
                    return diffHighlightChangeColor;
                case DiffHighlightWillBeDeleted:
                    return diffHighlightWillBeDeletedColor;
                case DiffHighlightWillBeChanged:
                    return diffHighlightWillBeChangedColor;

                case MessageOkBackground:
                    return messageOkBackgroundColor;
                case MessageOkForeground:
                    return messageOkForegroundColor;
                case MessageFailureBackground:
                    return messageFailureBackgroundColor;
                case MessageFailureForeground:
                    return messageFailureForegroundColor;

                // Gives any value without a case the same color as EntryOther.
                default:
                    return entryOtherColor;
            }
        }

        /**
         * The remainder is taken before Math.abs, so the index stays within 0 to 4: a hash of -7
         * gives -7 % 5 = -2, so index 2.
         */
        public Color getExerciseColor(String name) {
            int index = Math.abs(name.hashCode() % exerciseColors.length);
            return exerciseColors[index];
        }

        public Color getDayColor(OffsetDateTime time) {
            // The modulo keeps the ordinal inside the array even if a subclass supplies fewer than
            // seven colors.
            return dayColors[time.getDayOfWeek().ordinal() % dayColors.length];
        }

        public Color getHourColor(OffsetDateTime time) {
            int h = time.getHour();
            Color hourColor;
            // The bands are half-open on the low side: hour 9 gives entry 0 and hour 10 gives
            // entry 1, and hours 22 to 3 wrap around into entry 3.
            if (3 < h && h <= 9) {
                hourColor = hourColors[0];
            } else if (9 < h && h <= 15) {
                hourColor = hourColors[1];
            } else if (15 < h && h <= 21) {
                hourColor = hourColors[2];
            } else {
                hourColor = hourColors[3];
            }
            return hourColor;
        }
    }

    /**
     * Palette built from a small fixed set of basic, light and neutral colors. Most groups reuse
     * those exact Color objects instead of creating new ones.
     */
    public static class ColorSetReduced extends ColorSetDefault {
        /**
         * After the superclass constructor returns, these initializers run and replace the arrays
         * with equal-valued new ones; the palette fields keep the objects built during init.
         */
        Color[] basicColors = new Color[]{
                new Color(255, 40, 0), //red, 0
                new Color(250, 245, 0),  //yellow, 1
                new Color(53, 161, 107), // green, 2
                new Color(0, 65, 255), // blue, 3
                new Color(102, 204, 255), // ultramarine, 4
                new Color(255, 153, 160), // pink, 5
                new Color(255, 153, 0), // orange, 6
                new Color(154, 0, 121), // purple, 7
                new Color(102, 51, 0), // brown, 8
        };
        Color[] lightColors = new Color[]{
                new Color(255, 209, 209), //red, 0
                new Color(255, 255, 153),  //yellow, 1
                new Color(203, 242, 102), //green, 2
                new Color(180, 235, 250), // blue, ultramarine 3, 4
                new Color(237, 197, 143), // orange, 6
                new Color(135, 231, 176), // 'green' (between green (2) and ultramarine (3)
                new Color(199, 178, 222), // purple 7, pink 5
        };
        Color[] neutralColors = new Color[]{
                new Color(255, 255, 255),  // white, 0
                new Color(200, 200, 203), // gray, 1
                new Color(127, 135, 143), // dark gray, 2
                new Color(0, 0, 0),  // black, 3
        };
        // the super constructor calls init() before the field initializers above run
        @Override
        protected void init() {
            // Must be set before super.init(), because the overridden steps it calls index into
            // these arrays, which are still null at this point otherwise.
            basicColors = new Color[]{
                    new Color(255, 40, 0), //red, 0
                    new Color(250, 245, 0),  //yellow, 1
                    new Color(53, 161, 107), // green, 2
                    new Color(0, 65, 255), // blue, 3
                    new Color(102, 204, 255), // ultramarine, 4
                    new Color(255, 153, 160), // pink, 5
                    new Color(255, 153, 0), // orange, 6
                    new Color(154, 0, 121), // purple, 7
                    new Color(102, 51, 0), // brown, 8
            };
            lightColors = new Color[]{
                    new Color(255, 209, 209), //red, 0
                    new Color(255, 255, 153),  //yellow, 1
                    new Color(203, 242, 102), //green, 2
                    new Color(180, 235, 250), // blue, ultramarine 3, 4
                    new Color(237, 197, 143), // orange, 6
                    new Color(135, 231, 176), // 'green' (between green (2) and ultramarine (3)
                    new Color(199, 178, 222), // purple 7, pink 5
            };
            neutralColors = new Color[]{
                    new Color(255, 255, 255),  // white, 0
                    new Color(200, 200, 203), // gray, 1
                    new Color(127, 135, 143), // dark gray, 2
                    new Color(0, 0, 0),  // black, 3
            };
            // Runs the inherited sequence, which dispatches to the overrides below.
            super.init();
        }
        @Override
        protected void initDurationColors() {
            // Collapses the 15 buckets into five colors: green under 6 hours, purple up to a week,
            // brown up to 3 weeks, blue up to 3 months, and gray beyond.
            durationColors = new Color[]{
                    basicColors[2], // < 1.5h: green
                    basicColors[2], // < 3h
                    basicColors[2], // < 4.5h
                    basicColors[2], // < 6h
                    basicColors[7], // < 1d: purple
                    basicColors[7], // < 2d
                    basicColors[7], // < 3d
                    basicColors[7], // < 1w
                    basicColors[8], // < 2w: brown
                    basicColors[8], // < 3w
                    basicColors[3], // < 1m: blue
                    basicColors[3], // < 3m
                    neutralColors[2], // < 6m: gray
                    neutralColors[2], // < 1y
                    neutralColors[2], // > 1y
            };
        }

        @Override
        protected void initDayHourColors() {
            // All days and hours share black, so getDayColor and getHourColor no longer tell times
            // apart.
            dayColors = new Color[] {
                    neutralColors[3],
                    neutralColors[3],
                    neutralColors[3],
                    neutralColors[3],
                    neutralColors[3],
                    neutralColors[3],
                    neutralColors[3],
            };
            hourColors = new Color[] {
                    neutralColors[3],
                    neutralColors[3],
                    neutralColors[3],
                    neutralColors[3],
            };
        }
        @Override
        protected void initBooleanColors() {
            okColor = basicColors[2]; // green
            noColor = neutralColors[2]; // dark gray
        }

        @Override
        protected void initExerciseColors() {

            // Same tints as the default but with alpha 10, so the backgrounds are barely visible.
            exerciseColors = new Color[]{
                    new Color(150, 100, 100, 10),
                    new Color(100, 150, 100, 10),
                    new Color(100, 100, 150, 10),
                    new Color(100, 150, 150, 10),
                    new Color(150, 150, 100, 10),
            };
        }
        @Override
        protected void initFileHeaderColors() {
            // Nearly transparent black keeps the index, test and default-file headers almost
            // uncolored.
            fileHeaderIndexColor = new Color(0, 0, 0, 10);
            fileHeaderTestColor = new Color(0, 0, 0, 10);
            fileHeaderFileColor = basicColors[3]; // blue
            fileHeaderFileDefaultColor = new Color(0, 0, 0, 10);
            fileHeaderDirColor = neutralColors[2]; // dark gray
            fileHeaderBorder = neutralColors[2]; // dark gray

            fileHeaderResultOk = new Color(0, 255, 0, 50);
            fileHeaderResultFailure = new Color(255, 0, 0, 50);
        }

        @Override
        protected void initDiffColors() {
            insertColor = basicColors[2]; // green
            changeColor = basicColors[3]; // blue
            deleteColor = basicColors[0]; // red

            diffHighlightChangeColor = new Color(180, 230, 250, 50);
            diffHighlightInsertColor = new Color(180, 250, 110, 50);
            diffHighlightWillBeDeletedColor = new Color(250, 200, 230, 50);
            diffHighlightWillBeChangedColor = new Color(250, 230, 200, 50);
        }

        @Override
        protected void initEntryColors() {
            entryFileInclusionColor = basicColors[3]; // blue
            entryGenerationColor = basicColors[2]; //green
            entryMissingColor = basicColors[0]; //red
            entryExtraColor = basicColors[7]; //purple
            entryExtraMissingColor = basicColors[0]; //red
            entryOtherColor = Color.black;
        }

        @Override
        protected void initMessageColors() {
            messageOkForegroundColor = neutralColors[0]; //white
            messageOkBackgroundColor = basicColors[2]; // green
            messageFailureForegroundColor = neutralColors[0]; // white
            messageFailureBackgroundColor = basicColors[8]; // brown
        }

        /**
         * Full saturation at brightness 0.3 gives dark, strong hues, while index 0 stays gray as
         * in the default.
         */
        @Override
        public Color getClassColor(int index) {
            if (index == 0) {
                return Color.gray;
            }
            float position = (index % 5) / 5f;
            return Color.getHSBColor(position, 1.0f, 0.3f);
        }

        @Override
        public Color getMethodColor(int index) {
            if (index == 0) {
                return Color.gray;
            }
            float position = (index % 30) / 30f;
            return Color.getHSBColor(position, 1.0f, 0.3f);
        }

        /**
         * Picks one of the nine basic colors instead of a hue range: a hash of 20 gives 20 % 9 =
         * 2, green. Math.abs after the remainder keeps negative hashes within 0 to 8.
         */
        @Override
        public Color getColorForDescription(String desc) {
            int index = Math.abs(desc.hashCode() % basicColors.length);
            return basicColors[index];
        }
    }

    /**
     * Check box whose selected state means the reduced palette is in use. It keeps the delegation,
     * the stored preference and its own check mark in agreement.
     */
    public static class MenuItem extends JCheckBoxMenuItem {
        ColorSetDelegation colorSet;
        /**
         * The listener is registered before set is called, so the initial palette swap also sets
         * the check mark from the stored preference.
         */
        public MenuItem(ColorSetDelegation colorSet) {
            super("Reduced Color");
            this.colorSet = colorSet;
            colorSet.addListener(this::updated);

            // Only user actions reach updateColor; setSelected in updated changes the state
            // without firing an ActionEvent, so the two paths do not loop.
            addActionListener(this::updateColor);
            boolean reduced = ColorSet.isPrefsColorReduced();
            set(reduced);
        }

        /**
         * By the time the action fires, the check box has already toggled, so isSelected gives the
         * new choice. It is saved first and then applied.
         */
        public void updateColor(ActionEvent event) {
            boolean selected = isSelected();
            ColorSet.setPrefsColorReduced(selected);
            set(selected);
        }

        /**
         * Uses the shared singletons, so repeated toggling does not build new palettes.
         */
        public void set(boolean reduced) {
            if (reduced) {
                colorSet.setColorSet(ColorSet.getReducedColorSet());
            } else {
                colorSet.setColorSet(ColorSet.getDefaultColorSet());
            }
        }

        /**
         * Tests for the exact class ColorSetDefault, not instanceof, because ColorSetReduced
         * extends it; any other inner set, including a plain ColorSet, marks the box as checked.
         */
        public void updated(ColorSetDelegation delegation) {
            if (delegation.getColorSet().getClass().equals(ColorSetDefault.class)) {
                setSelected(false);
            } else {
                setSelected(true);
            }
        }
    }
}
