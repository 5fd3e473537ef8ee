/*
 * Paints a rectangle as horizontal lines whose colors run from startColor to endColor over the
 * upper part of the height and stay at endColor below it, with an optional one-line top border.
 * paint builds the color table lazily and keeps it in gradientColors, with steps as its length.
 */
package email40.app.ui;

import javax.microedition.lcdui.Graphics;

public final class GradientFill {

    private int[] gradientColors;
    private int startColor;
    private int endColor;
    private int borderColor;
    private boolean hasBorder;
    private int darkenPercent;
    /**
     * Length of gradientColors; 0 means no table has been built yet.
     */
    private int steps;

    public GradientFill(int startColor, int endColor, int color3, boolean hasBorder, int darkenPercent) {
        // A fixed percentage is used instead of the given one.
        int percent = 50;
        this.startColor = startColor;
        this.endColor = endColor;
        this.hasBorder = hasBorder;
        this.borderColor = color3;
        // A percentage outside 0..100 would be stored as 0, which means no shortening.
        if ((percent > 100)
            || (percent < 0)) {
            this.darkenPercent = 0;
        } else {
            this.darkenPercent = percent;
        }
        steps = 0;
    }

    public final void paint(int x, int y, int width, int height, Graphics g) {
        // Calculate the color differentials.
        if ((steps == 0)
            || (height != steps)) {
            if (hasBorder) {
                steps = height - 1;
            } else {
                steps = height;
            }

            // Shorten the gradient by the given percentage.
            if (darkenPercent != 0) {
                // For example, a height of 40 with no border at 50 percent gives 20 steps; the
                // rows past that use endColor.
                steps -= steps * darkenPercent / 100;
            }

            // A single step suffices if both colors are equal.
            if ((startColor == endColor) || (steps < 1)) {
                this.steps = 1;
            }

            // Calculate steps for each color channel.
            int steps_tmp = steps;
            int sR = (startColor & 0xFF);
            int sG = ((startColor >> 8) & 0xFF);
            int sB = ((startColor >> 16) & 0xFF);
            int sA = (startColor >> 24);
            int fR = (endColor & 0xFF);
            int fG = ((endColor >> 8) & 0xFF);
            int fB = ((endColor >> 16) & 0xFF);
            int fA = (endColor >> 24);
            // Differences are kept in 8.8 fixed point: red from 0 to 255 over 10 steps gives (255
            // << 8) / 10 = 6528, about 25.5 per step.
            int stepsR = (int)(((fR - sR)<< 8) / steps_tmp);
            int stepsG = (int)(((fG - sG)<< 8) / steps_tmp);
            int stepsB = (int)(((fB - sB)<< 8) / steps_tmp);
            int stepsA = (int)(((fA - sA)<< 8) / steps_tmp);
            int nR = sR << 8;
            int nG = sG << 8;
            int nB = sB << 8;
            int nA = sA << 8;

            // Fill an array with colors between the two given colors that represent a gradient.
            gradientColors = new int[steps_tmp];
            // The ends are set exactly. With a single step, the one entry ends up as endColor,
            // because it is written last.
            gradientColors[0] = this.startColor;
            gradientColors[steps_tmp-1] = this.endColor;
            for (int index = 1; index < steps_tmp-1; index++) {
                nR += stepsR;
                nG += stepsG;
                nB += stepsB;
                nA += stepsA;
                // The integer part of each 8.8 channel is shifted back into its byte: bits 24-31,
                // 16-23, 8-15 and 0-7.
                gradientColors[index] =
                     (((nA << 16)       & 0xFF000000) |
                      ((nB << 8)        & 0xFF0000) |
                      (nG               & 0xFF00) |
                      (nR >>> 8));
            }
        }
        // Draw the rectangle with the given colors.
        if (hasBorder) {
            g.setColor(borderColor);
            g.drawLine(x, y, x+width, y);
            height--;
            // The border takes the top row, so the gradient starts one row lower and is one row
            // shorter.
            y++;
        }
        int endColor = this.endColor;
        for(int i = 0; i < height; i++) {
            // Rows beyond the table keep its last entry, which is endColor.
            if (i < gradientColors.length) {
                endColor = gradientColors[i];
            }
            g.setColor(endColor);
            g.drawLine(x, y+i, x+width, y+i);
        }
    }
}
