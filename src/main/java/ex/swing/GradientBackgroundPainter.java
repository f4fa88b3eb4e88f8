package ex.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/**
 * A Painter implementation that paints the background of a panel using a
 * cyclic vertical gradient from the UIManager colors
 * "Panel.startBackground" and "Panel.middleBackground".
 */
public class GradientBackgroundPainter extends SynthPainter {

	public GradientBackgroundPainter() {
	}
	
	@Override
	public void paintPanelBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {		
		Color top = UIManager.getColor("Panel.startBackground");
		Color bottom = UIManager.getColor("Panel.middleBackground");
		// vertical gradient, repeated every half height
		GradientPaint gradient = new GradientPaint(x, y, top, 0, h/2, bottom, true);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setPaint(gradient);
		g2d.fillRect(x, y, w, h);
	}
    
}
