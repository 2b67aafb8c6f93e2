/*
 * Gives a stable ARGB color for a number. Numbers below PREDEFINED_COLOR_COUNT index a fixed
 * table, and larger ones get opaque colors derived by modular arithmetic, so the same number
 * always yields the same color.
 */
package com.obdetra.libmoneywiz.Utils;

import android.graphics.Color;

import java.util.ArrayList;

public class MWColorHelper {

    /**
     * Must equal the number of entries colorRGBA builds, or get() in predefinedColor throws.
     */
    final private static int PREDEFINED_COLOR_COUNT = 10;
    
    
    
    public static int predefinedColor(int colorNum)
    {
    	ArrayList<ArrayList<Double>> colorRGBA = colorRGBA();
    	
        int retColor;
        // Negative numbers also take this branch and make get() throw. Table fractions are scaled
        // by 255 and truncated, e.g. entry 0 (0, 0.87, 1, 1) gives argb(255, 0, 221, 255).
        if (colorNum < PREDEFINED_COLOR_COUNT)
        {
            ArrayList<Double> currentColor = colorRGBA.get(colorNum);

            retColor = Color.argb((int)(currentColor.get(3) * 255), (int)(currentColor.get(0) * 255), (int)(currentColor.get(1) * 255), (int)(currentColor.get(2) * 255));
        }
        else
        {
            // pseudo-random but stable color components for the given number
            float rr = (((colorNum * 321 + 1234) % 1000) / 1000.0f);	
            float rg = (((colorNum * 265 + 9864) % 1000) / 1000.0f);
            float rb = (((colorNum * 827 + 4321) % 1000) / 1000.0f);
            
            // Each fraction lies in 0..0.999 and is lifted into 0.2..about 1.0, so every component
            // stays within 51..254. Example for colorNum 10: fractions 0.444, 0.514 and 0.591 give
            // red 141, green 155 and blue 171.
            float red = (0.2f + 0.8f*rr) * 255;
            float green = (0.2f + 0.8f*rg) * 255;
            float blue = (0.2f + 0.8f*rb) * 255;
           
            retColor = Color.argb(255, (int)red, (int)green, (int)blue);
        }
        
        return retColor;
    }
    
    //multidimensional array
    private static ArrayList<ArrayList<Double>> colorRGBA()
    {
    	// Builds a new list on every call. Each inner list holds red, green, blue and alpha as
    	// fractions of 1, which predefinedColor reads by position.
    	ArrayList<ArrayList<Double>> colorRGBA = new ArrayList<ArrayList<Double>>();
    	
    	ArrayList<Double> color1 = new ArrayList<Double>();
    	color1.add(0.0);
    	color1.add(0.87);
    	color1.add(1.0);
    	color1.add(1.0);
    	colorRGBA.add(color1);
    	
    	ArrayList<Double> color2 = new ArrayList<Double>();
    	color2.add(1.0);
    	color2.add(0.0);
    	color2.add(0.0);
    	color2.add(1.0);
    	colorRGBA.add(color2);
    	
    	ArrayList<Double> color3 = new ArrayList<Double>();
    	color3.add(0.85);
    	color3.add(0.85);
    	color3.add(0.0);
    	color3.add(1.0);
    	colorRGBA.add(color3);
    	
    	ArrayList<Double> color4 = new ArrayList<Double>();
    	color4.add(0.0);
    	color4.add(1.0);
    	color4.add(0.0);
    	color4.add(1.0);
    	colorRGBA.add(color4);
    	
    	ArrayList<Double> color5 = new ArrayList<Double>();
    	color5.add(0.0);
    	color5.add(0.2);
    	color5.add(0.8);
    	color5.add(1.0);
    	colorRGBA.add(color5);
    	
    	ArrayList<Double> color6 = new ArrayList<Double>();
    	color6.add(0.8);
    	color6.add(0.2);
    	color6.add(0.6);
    	color6.add(1.0);
    	colorRGBA.add(color6);
    	
    	ArrayList<Double> color7 = new ArrayList<Double>();
    	color7.add(1.0);
    	color7.add(0.4);
    	color7.add(0.0);
    	color7.add(1.0);
    	colorRGBA.add(color7);
    	
    	ArrayList<Double> color8 = new ArrayList<Double>();
    	color8.add(0.7);
    	color8.add(1.0);
    	color8.add(0.0);
    	color8.add(1.0);
    	colorRGBA.add(color8);
    	
    	ArrayList<Double> color9 = new ArrayList<Double>();
    	color9.add(0.0);
    	color9.add(0.6);
    	color9.add(0.6);
    	color9.add(1.0);
    	colorRGBA.add(color9);
    	
    	ArrayList<Double> color10 = new ArrayList<Double>();
    	color10.add(0.4);
    	color10.add(0.0);
    	color10.add(0.6);
    	color10.add(1.0);
    	colorRGBA.add(color10);
        
        //returned array could be set as static because of constant colors in this array
        
    	return colorRGBA;
    }
}
