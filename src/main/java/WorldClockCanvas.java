/*
 * Draws the world clock screen into the GameCanvas off-screen buffer. The screen has a seasonal
 * day/night map blended from a mask and a night image, the first four selected cities with their
 * times as digit images and coloured markers, and a vertical line for the current moment with
 * day-of-month labels on both sides. Layout uses fixed coordinates for a screen 240 px wide.
 * refresh repaints on every call but flushes only while the canvas is shown, and showNotify
 * flushes the last painted buffer. A city's time comes from shifting the current instant by the
 * difference in raw offsets, plus a one-hour daylight correction.
 */
import com.nokia.mid.appl.wocl.LocalizedText;
import com.nokia.mid.ui.DeviceControl;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class WorldClockCanvas extends GameCanvas {
    /**
     * Owning application; it supplies the home time zone id, the daylight and 12-hour settings and
     * the selected cities.
     */
    private WorldClock worldClock = null;
    private Image backgroundImage = null;
    private Image nightImage = null;
    private Image amImage = null;
    private Image pmImage = null;
    /**
     * Six seasonal night masks, chosen by getMaskIndex.
     */
    private Image[] maskImages = null;
    /**
     * Indexed by digit value 0 to 9.
     */
    private Image[] digitImages = null;
    /**
     * Markers and time-dot separators share slot order 0 to 3, which matches the city slots on
     * screen.
     */
    private Image[] markerImages = null;
    private Image[] timeDotImages = null;
    /**
     * Set by showNotify and cleared by hideNotify; refresh flushes only while it is set.
     */
    private boolean visible = false;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public WorldClockCanvas(WorldClock app) {
        // With false, key events still reach keyPressed.
        super(false);
        this.worldClock = app;
        this.setFullScreenMode(true);
        this.backgroundImage = loadImage("/background.png");
        this.nightImage = loadImage("/world_night.png");
        this.digitImages = new Image[10];
        int idx = 0;

        while(idx < 10) {
            this.digitImages[idx] = loadImage("/numbers/time_" + idx + ".png");
            ++idx;
        }

        this.markerImages = new Image[4];
        this.markerImages[0] = loadImage("/marker_red.png");
        this.markerImages[1] = loadImage("/marker_green.png");
        this.markerImages[2] = loadImage("/marker_orange.png");
        this.markerImages[3] = loadImage("/marker_blue.png");
        this.timeDotImages = new Image[4];
        this.timeDotImages[0] = loadImage("/timedots_red.png");
        this.timeDotImages[1] = loadImage("/timedots_green.png");
        this.timeDotImages[2] = loadImage("/timedots_orange.png");
        this.timeDotImages[3] = loadImage("/timedots_blue.png");
        this.maskImages = new Image[6];

        for(idx = 0; idx < 6; ++idx) {
            this.maskImages[idx] = loadImage("/mask_" + (idx + 1) + ".png");
        }

        this.amImage = loadImage("/ampm_a.png");
        this.pmImage = loadImage("/ampm_p.png");
    }

    /**
     * -7 ends the app through destroyApp(false) and -6 opens the main menu; other codes do
     * nothing.
     */
    public final void keyPressed(int keyCode) {
        switch(keyCode) {
        case -7:
            worldClock.destroyApp(false);
            break;
        case -6:
            worldClock.showMainMenu();
            break;
        default:
            break;
        }

    }

    /**
     * Painting runs even while hidden, so the buffer is current when showNotify flushes it.
     * synchronized stops two refreshes from drawing into the shared buffer at the same time.
     */
    public final synchronized void refresh() {
        this.paintScreen();
        if (this.visible) {
            this.flushGraphics();
        }

    }

    public final void hideNotify() {
        this.visible = false;
    }

    public final void showNotify() {
        // Sets device light 0 to level 100 each time the canvas appears.
        DeviceControl.setLights(0, 100);
        this.visible = true;
        this.flushGraphics();
    }

    /**
     * Needs at least four selected cities, since elementAt throws for fewer. The order of drawing
     * matters: the background goes first, the map then overwrites its band from y 23, and the time
     * line and day labels go last so they sit on top.
     */
    private void paintScreen() {
        Graphics g = this.getGraphics();
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        int offsetX = this.getCurrentOffset();
        g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawMap(g, 0, 23, 0, offsetX);
        g.setFont(this.font);
        g.setColor(0xFFFFFF);
        int titleW = this.font.stringWidth(LocalizedText.get(26));
        // Right-aligned 10 px from the 240 px right edge.
        g.drawString(LocalizedText.get(26), 240 - titleW - 10, 292, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x4CB113);
        g.drawString(LocalizedText.get(29), 10, 292, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        // The four cities fill a grid with columns at x 10 and 120 and name rows at 169 and 237.
        // Each slot gets a name, a time image, an AM/PM image in 12-hour mode and a marker of the
        // slot's colour.
        CityEntry city0 = (CityEntry)this.worldClock.getSelectedCities().elementAt(0);
        g.drawString(truncateLabel(city0.getCityName()), 10, 169, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(this.renderTime(city0, 0), 10, 198, Graphics.BOTTOM | Graphics.LEFT);
        if (this.worldClock.isTwelveHour()) {
            g.drawImage(this.getAmPmImage(city0), 96, 198, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.drawImage(this.markerImages[0], city0.getX(), city0.getY(), Graphics.TOP | Graphics.LEFT);
        CityEntry city1 = (CityEntry)this.worldClock.getSelectedCities().elementAt(1);
        g.drawString(truncateLabel(city1.getCityName()), 120, 169, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(this.renderTime(city1, 1), 120, 198, Graphics.BOTTOM | Graphics.LEFT);
        if (this.worldClock.isTwelveHour()) {
            g.drawImage(this.getAmPmImage(city1), 206, 198, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.drawImage(this.markerImages[1], city1.getX(), city1.getY(), Graphics.TOP | Graphics.LEFT);
        CityEntry city2 = (CityEntry)this.worldClock.getSelectedCities().elementAt(2);
        g.drawString(truncateLabel(city2.getCityName()), 10, 237, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(this.renderTime(city2, 2), 10, 266, Graphics.BOTTOM | Graphics.LEFT);
        if (this.worldClock.isTwelveHour()) {
            g.drawImage(this.getAmPmImage(city2), 96, 266, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.drawImage(this.markerImages[2], city2.getX(), city2.getY(), Graphics.TOP | Graphics.LEFT);
        CityEntry city3 = (CityEntry)this.worldClock.getSelectedCities().elementAt(3);
        g.drawString(truncateLabel(city3.getCityName()), 120, 237, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(this.renderTime(city3, 3), 120, 266, Graphics.BOTTOM | Graphics.LEFT);
        if (this.worldClock.isTwelveHour()) {
            g.drawImage(this.getAmPmImage(city3), 206, 266, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.drawImage(this.markerImages[3], city3.getX(), city3.getY(), Graphics.TOP | Graphics.LEFT);
        g.setColor(0x7F7F7F);
        // Grey above the map band and white across it, at the current-time column.
        g.drawLine(offsetX, 0, offsetX, 32);
        g.setColor(0xFFFFFF);
        g.drawLine(offsetX, 33, offsetX, 140);
        this.drawDate(false, offsetX, g);
        this.drawDate(true, offsetX, g);
    }

    /**
     * Returns null after printing the stack trace when the resource fails to load, instead of
     * throwing.
     */
    private static Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    private Image getAmPmImage(CityEntry city) {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // Moves the current instant from the home zone to the city's zone by raw offsets: home +1
        // h and city +9 h add 8 h. A daylight mismatch then corrects by one hour. Home in daylight
        // with the city not subtracts it, giving 7 h; the reverse adds it.
        long time = date.getTime() - TimeZone.getTimeZone(this.worldClock.getTimeZoneId()).getRawOffset() + TimeZone.getTimeZone(city.getTimeZoneId()).getRawOffset();
        if (this.worldClock.isDaylightSaving() && !city.isDaylightTime()) {
            time -= 3600000L;
        }

        if (!this.worldClock.isDaylightSaving() && city.isDaylightTime()) {
            time += 3600000L;
        }

        date.setTime(time);
        calendar.setTime(date);
        Image result = null;
        if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
            result = this.pmImage;
        } else {
            result = this.amImage;
        }

        return result;
    }

    /**
     * Builds the time as a new image whose width is the sum of its parts. The height comes from
     * the first dot image, so all digit and dot images are meant to share it. markerIndex picks
     * the separator colour that matches the city's marker.
     */
    private Image renderTime(CityEntry city, int markerIndex) {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // Same shift as getAmPmImage, so the digits and the AM/PM image agree.
        long time = date.getTime() - TimeZone.getTimeZone(this.worldClock.getTimeZoneId()).getRawOffset() + TimeZone.getTimeZone(city.getTimeZoneId()).getRawOffset();
        if (this.worldClock.isDaylightSaving() && !city.isDaylightTime()) {
            time -= 3600000L;
        }

        if (!this.worldClock.isDaylightSaving() && city.isDaylightTime()) {
            time += 3600000L;
        }

        date.setTime(time);
        calendar.setTime(date);
        int hour;
        if (this.worldClock.isTwelveHour()) {
            // HOUR runs 0 to 11, and 0 is shown as 12.
            hour = calendar.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
        } else {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
        }

        int minute = calendar.get(Calendar.MINUTE);
        int x = 0;
        Image resultImage = null;
        int imageHeight = this.timeDotImages[0].getHeight();
        Graphics resultGraphics;
        // Hours below 10 drop the tens digit, while minutes always keep two digits. For example,
        // 9:05 draws 9, dots, 0, 5, and 14:30 draws 1, 4, dots, 3, 0.
        if (hour >= 10) {
            resultImage = Image.createImage(this.digitImages[hour / 10].getWidth() + this.digitImages[hour % 10].getWidth() + this.timeDotImages[markerIndex].getWidth() + this.digitImages[minute / 10].getWidth() + this.digitImages[minute % 10].getWidth(), imageHeight);
            resultGraphics = resultImage.getGraphics();
            resultGraphics.setClip(0, 0, resultImage.getWidth(), resultImage.getHeight());
            resultGraphics.drawImage(this.digitImages[hour / 10], x, 0, Graphics.TOP | Graphics.LEFT);
            x += this.digitImages[hour / 10].getWidth();
        } else {
            resultImage = Image.createImage(this.digitImages[hour % 10].getWidth() + this.timeDotImages[markerIndex].getWidth() + this.digitImages[minute / 10].getWidth() + this.digitImages[minute % 10].getWidth(), imageHeight);
            resultGraphics = resultImage.getGraphics();
            resultGraphics.setClip(0, 0, resultImage.getWidth(), resultImage.getHeight());
        }

        resultGraphics.drawImage(this.digitImages[hour % 10], x, 0, Graphics.TOP | Graphics.LEFT);
        x += this.digitImages[hour % 10].getWidth();
        resultGraphics.drawImage(this.timeDotImages[markerIndex], x, 0, Graphics.TOP | Graphics.LEFT);
        x += this.timeDotImages[markerIndex].getWidth();
        resultGraphics.drawImage(this.digitImages[minute / 10], x, 0, Graphics.TOP | Graphics.LEFT);
        x += this.digitImages[minute / 10].getWidth();
        resultGraphics.drawImage(this.digitImages[minute % 10], x, 0, Graphics.TOP | Graphics.LEFT);
        return resultImage;
    }

    /**
     * after false labels the day to the left of the line and after true the day to its right; both
     * use the home zone's date.
     */
    private void drawDate(boolean after, int markerX, Graphics graphics) {
        TimeZone timeZone = TimeZone.getTimeZone(this.worldClock.getTimeZoneId());
        Calendar calendar = Calendar.getInstance(timeZone);
        Date date = calendar.getTime();
        long time = date.getTime();
        // At or past the night offset, the line has today on its left and tomorrow on its right;
        // before it, the line has yesterday and today.
        if (markerX >= this.getNightOffset()) {
            if (after) {
                time += 86400000L;
            }
        } else if (!after) {
            time -= 86400000L;
        }

        date.setTime(time);
        calendar.setTime(date);
        String dayLabel = "" + calendar.get(Calendar.DAY_OF_MONTH);
        int drawX = 0;
        graphics.setFont(this.font);
        graphics.setColor(0x7F7F7F);
        // The right label needs its width plus a 7 px gap to end before x 240. The left label
        // needs its width plus a 6 px gap to start at or after x 0. A label that does not fit is
        // skipped, not clipped.
        if (!after || markerX + this.font.stringWidth(dayLabel) + 7 < 240) {
            if (after || markerX >= this.font.stringWidth(dayLabel) + 6) {
                if (after) {
                    drawX = markerX + 7;
                } else {
                    drawX = markerX - this.font.stringWidth(dayLabel) - 6;
                }

                graphics.drawString(dayLabel, drawX, 23, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }

    /**
     * Turns the home zone's raw offset into a pixel column on the 240 px map: minutes plus 30, as
     * a fraction of a day, times 240, then shifted by 110 and wrapped. For example, +1 h gives 90
     * minutes, 0.0625, 15 px and a result of 125. The cast truncates toward zero, so -5 h gives
     * -45 and then 65.
     */
    private int getNightOffset() {
        TimeZone timeZone = TimeZone.getTimeZone(this.worldClock.getTimeZoneId());
        int minutesOfDay = timeZone.getRawOffset() / 60000 + 30;
        double sunPosition = minutesOfDay / 1440.0D;
        int nightPixels = (int)(240.0D * sunPosition);
        return (nightPixels + 110) % 240;
    }

    /**
     * Moves left from the night offset by one pixel per 6 minutes of local time. Adding 240 before
     * the modulo keeps the result in 0 to 239 for a night offset in that range. For example, 12:00
     * is 120 px, so a night offset of 125 gives 5.
     */
    private int getCurrentOffset() {
        Calendar localTime = Calendar.getInstance();
        int minutesOfDay = localTime.get(Calendar.HOUR_OF_DAY) * 60 + localTime.get(Calendar.MINUTE);
        double currentPosition = minutesOfDay / 1440.0D;
        int currentPixels = (int)(240.0D * currentPosition);
        int nightOffset = this.getNightOffset();
        return (nightOffset - currentPixels + 240) % 240;
    }

    private int getMaskIndex() {
        TimeZone timeZone = TimeZone.getTimeZone(this.worldClock.getTimeZoneId());
        Calendar calendar = Calendar.getInstance(timeZone);
        // Months are folded around midyear: Jan and Dec give index 0, Jun and Jul give index 5.
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month >= 7) {
            month = 13 - month;
        }

        return month - 1;
    }

    /**
     * paintScreen passes markerOffset 0 and the current-time column as anchorX. The blended band
     * has the mask's size and is drawn at (x, y) over the background.
     */
    private void drawMap(Graphics graphics, int x, int y, int markerOffset, int anchorX) {
        int maskIndex = this.getMaskIndex();
        Image buffer = Image.createImage(this.maskImages[maskIndex].getWidth(), this.maskImages[maskIndex].getHeight());
        Graphics bufferGraphics = buffer.getGraphics();
        int worldShift = (anchorX - markerOffset + 240) % 240;
        bufferGraphics.drawImage(this.maskImages[maskIndex], worldShift, 0, Graphics.TOP | Graphics.LEFT);
        // The second copy ends where the first begins, so the shifted mask wraps across the whole
        // buffer for any shift within the mask width.
        bufferGraphics.drawImage(this.maskImages[maskIndex], worldShift, 0, Graphics.TOP | Graphics.RIGHT);
        int rgbSize = buffer.getWidth() * buffer.getHeight();
        int[] backgroundRGB = new int[rgbSize];
        int[] maskRGB = new int[rgbSize];
        int[] nightRGB = new int[rgbSize];

        // If reading pixels fails, the exception is only printed and the arrays keep their zero
        // fill.
        try {
            this.backgroundImage.getRGB(backgroundRGB, 0, buffer.getWidth(), x, y, buffer.getWidth(), buffer.getHeight());
            buffer.getRGB(maskRGB, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
            this.nightImage.getRGB(nightRGB, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Per channel: full mask shows the night map, empty mask the background, anything else a 50/50 blend.
        for(int i = 0; i < rgbSize; ++i) {
            int bgR = (backgroundRGB[i] & 0xFF0000) >> 16;
            int bgG = (backgroundRGB[i] & 0xFF00) >> 8;
            int bgB = backgroundRGB[i] & 255;
            int maskR = (maskRGB[i] & 0xFF0000) >> 16;
            int maskG = (maskRGB[i] & 0xFF00) >> 8;
            int maskB = maskRGB[i] & 255;
            int nightR = (nightRGB[i] & 0xFF0000) >> 16;
            int nightG = (nightRGB[i] & 0xFF00) >> 8;
            int nightB = nightRGB[i] & 255;
            backgroundRGB[i] = ((maskR == 255 ? nightR : (maskR == 0 ? bgR : (bgR + nightR) / 2)) & 255) << 16 | ((maskG == 255 ? nightG : (maskG == 0 ? bgG : (bgG + nightG) / 2)) & 255) << 8 | ((maskB == 255 ? nightB : (maskB == 0 ? bgB : (bgB + nightB) / 2)) & 255);
        }

        // With processAlpha false, the blended pixels are drawn opaque.
        graphics.drawRGB(backgroundRGB, 0, buffer.getWidth(), x, y, buffer.getWidth(), buffer.getHeight(), false);
    }

    /**
     * Fits a city name into 105 px, which stays inside one of the two columns 110 px apart.
     */
    private String truncateLabel(String label) {
        if (this.font.stringWidth(label) <= 105) {
            return label;
        } else {
            // Each pass drops one more trailing character before appending "...": a 20-character
            // name tries 20, 19 and so on down to 1 character plus the dots. If no try fits, the
            // full label is returned.
            for(int trim = 0; trim < label.length(); ++trim) {
                String candidate = label.substring(0, label.length() - trim) + "...";
                if (this.font.stringWidth(candidate) <= 105) {
                    return candidate;
                }
            }

            return label;
        }
    }
}
