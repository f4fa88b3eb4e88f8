package ex.switchx.control;

import ex.Sfp;
import ex.platform.PlatformCore;
import ex.switchx.SwitchCore;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ImageBoard extends JPanel {
    public static final long serialVersionUID = -1L;
    protected static double VERTICAL_MARGIN_CUT = 0.2;

    private Image img = null;
    private JLabel photo = new JLabel();
    private JLayeredPane layeredPane = new JLayeredPane();
    private Color[] resultColors = {Color.gray, Color.green, Color.red, Color.red, Color.gray, Color.yellow};
    protected JPanel scrollPane = null;
    Point ptFirst = null;
    Point ptMove = null;
    int xSize = 0;
    int ySize = 0;
    int hMargin = -1;
    int vMargin = -1;
    LinkedHashMap<String, Integer> relayResults = new LinkedHashMap<>();

    public ImageBoard(Sfp sfp, String type) {
        //Setup layouts and panes
        double scalingFactor = 1;
        this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        this.setName(type + " Display");
        layeredPane.setPreferredSize(new Dimension(1024, 526));

        //Constraints passed when adding the layered pane
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(10, 10, 10, 10);

        //Load the board image
        try {
            // If loading fails, img stays null and the photo is built from it as is.
            img = SwitchCore.getImage(sfp.getConnectedClient(),
                    sfp.getSlot(), type, scalingFactor,
                    sfp.getChassis(), "");
        } catch (IOException e) {
            sfp.statusWarning("Failed to load board image " + type + ": " + PlatformCore.getMessage(e));
        }

        //Add picture at the bottom layer
        photo.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        c.gridx = 1;
        c.weightx = 0.0;
        c.insets = new Insets(10, 10, 10, 10);
        ImageIcon current = new ImageIcon(getScaledImage(img, 1024, 526));
        photo.setIcon(current);
        photo.setBounds(0, 0, 1024, 526);
        // The photo is added to the default layer 0, under the relay labels in layer 1.
        layeredPane.add(photo, 0);
        // Each board type sets its grid origin and cell size, then fills relayResults with its relay
        // names.
        if (type == SwitchCore.SELFTEST_MAINBOARD) {
            //for Main board picture
            ptMove = new Point(300, 90);
            ptFirst = new Point(300, 90);
            xSize = 34;
            ySize = 48;
            CreateMainBoardHashMap();
        } else if (type == SwitchCore.SELFTEST_MEZZANINEBOARD) {
            //for secondary board picture
            ptMove = new Point(316, 90);
            ptFirst = new Point(316, 90);
            xSize = 34;
            ySize = 47;
            CreateDaughterBoardHashMap();
        }
        //Set panes to their containers
        c.gridx = 10;
        this.add(layeredPane, c);
    }

    //create a colored relay label at the current position
    private JLabel createColoredLabel(String text, Color color) {
        JLabel label = new JLabel(text);
        label.setVerticalAlignment(SwingConstants.CENTER);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setOpaque(true);
        label.setBackground(color);
        label.setForeground(Color.black);
        label.setBorder(BorderFactory.createLineBorder(Color.black));
        // The label is placed at the current ptMove with the current cell size. Callers move
        // ptMove between labels.
        label.setBounds(ptMove.x, ptMove.y, xSize, ySize);
        return label;
    }

    //initialise the relay results of the main board in display order
    private void CreateMainBoardHashMap() {
        String[] relayNames = {
                "K10A", "K9A", "K8A", "K7A", "K6A", "K5A", "K4A", "K3A", "K2A", "K1A", "K81A", "K20A",
                "K19A", "K18A", "K17A", "K16A", "K15A", "K14A", "K13A", "K12A", "K11A", "K82A", "K30A", "K29A",
                "K28A", "K27A", "K26A", "K25A", "K24A", "K23A", "K22A", "K21A", "K83A", "K40A", "K39A", "K38A",
                "K37A", "K36A", "K35A", "K34A", "K33A", "K32A", "K31A", "K84A", "K50A", "K49A", "K48A", "K47A",
                "K46A", "K45A", "K44A", "K43A", "K42A", "K41A", "K85A", "K60A", "K59A", "K58A", "K57A", "K56A",
                "K55A", "K54A", "K53A", "K52A", "K51A", "K86A", "K70A", "K69A", "K68A", "K67A", "K66A", "K65A",
                "K64A", "K63A", "K62A", "K61A", "K87A", "K90A", "K80A", "K79A", "K78A", "K77A", "K76A", "K75A",
                "K74A", "K73A", "K72A", "K71A", "K88A", "K89A",
        };
        // Every relay starts at 0, shown as gray by resultColors[0], until a result arrives. Clearing
        // first drops the other board's names.
        relayResults.clear();
        for (int i = 0; i < relayNames.length; i++) {
            relayResults.put(relayNames[i], 0);
        }
    }

    //initialise the relay results of the daughter board in display order
    private void CreateDaughterBoardHashMap() {
        String[] relayNames = {
                "K10B", "K9B", "K8B", "K7B", "K6B", "K5B", "K4B", "K3B", "K2B", "K1B", "K81B", "K99",
                "K20B", "K19B", "K18B", "K17B", "K16B", "K15B", "K14B", "K13B", "K12B", "K11B", "K82B", "K100",
                "K30B", "K29B", "K28B", "K27B", "K26B", "K25B", "K24B", "K23B", "K22B", "K21B", "K83B", "K101",
                "K40B", "K39B", "K38B", "K37B", "K36B", "K35B", "K34B", "K33B", "K32B", "K31B", "K84B", "K102",
                "K50B", "K49B", "K48B", "K47B", "K46B", "K45B", "K44B", "K43B", "K42B", "K41B", "K85B", "K90B",
                "K60B", "K59B", "K58B", "K57B", "K56B", "K55B", "K54B", "K53B", "K52B", "K51B", "K86B", "K89B",
                "K70B", "K69B", "K68B", "K67B", "K66B", "K65B", "K64B", "K63B", "K62B", "K61B", "K87B", "K88B",
                "K80B", "K79B", "K78B", "K77B", "K76B", "K75B", "K74B", "K73B", "K72B", "K71B", "K91", "K92",
                "K93", "K94", "K95", "K96", "K97", "K98",
        };
        // Every relay starts at 0 (gray), listed in the order the display loop draws them.
        relayResults.clear();
        for (int i = 0; i < relayNames.length; i++) {
            relayResults.put(relayNames[i], 0);
        }
    }

    //set the images with jlabel 
    public void updateMainBoardRelayDisplay(String[] sSeq, int[] colorResult, int[] checkPath, boolean last) {
        // Only names already in relayResults are updated, so unknown relay names are ignored. sSeq and
        // checkPath must be at least as long as colorResult.
        int iResult = colorResult.length;
        int sumRow = 0;
        int row = 0;
        int lineCount = 0;
        int sumCol = 12;
        for (int i = 0; i < iResult; i++) {
            if (relayResults.containsKey(sSeq[i]) == true) {
                if (colorResult[i] == SwitchCore.SELFTEST_RELAY_PASS) {
                    if (checkPath[i] == SwitchCore.SELFTEST_RELAY_RES_PATH_HIGH) {
                        // A pass on the high-resistance path is stored as 5 so it shows yellow
                        // (resultColors[5]) instead of the plain pass colour. Every stored value is
                        // later used as an index into resultColors, so it must be in 0..5.
                        relayResults.put(sSeq[i], 5);
                    } else {
                        relayResults.put(sSeq[i], colorResult[i]);
                    }
                } else {
                    relayResults.put(sSeq[i], colorResult[i]);
                }
            }
        }
        // LinkedHashMap keeps insertion order, so labels are drawn in the order set by
        // CreateMainBoardHashMap. Updating an existing key with put does not change that order.
        Iterator it = relayResults.entrySet().iterator();
        // Labels from a previous call sit in layer 1. They are removed and the drawing position is
        // reset, because the loop below moves ptMove as it draws. Without the reset, each redraw
        // would start where the last one ended.
        if (layeredPane.highestLayer() > 0) {
            Component[] a = layeredPane.getComponentsInLayer(1);

            for (int i = 0; i < a.length; i++) {
                layeredPane.remove(a[i]);
            }
            layeredPane.validate();
            layeredPane.updateUI();
            //for Main board picture
            ptMove = new Point(300, 90);
            ptFirst = new Point(300, 90);
            xSize = 34;
            ySize = 48;
        }

        while (it.hasNext()) {
            Map.Entry cl = (Map.Entry) it.next();
            // Each line holds 11 labels. sumRow runs 1..11, and reaching 12 wraps to the next line
            // with the current entry as slot 1. For example, K10A..K81A fill line 0 and K20A
            // starts line 1.
            sumRow++;
            if (sumRow % sumCol == 0) {
                sumRow = 1;
                lineCount++;
                row++;
                ptMove.x = ptFirst.x;
                ptMove.y = (ptFirst.y + (ySize * (lineCount)));
            }
            // On reaching line 6, sumCol becomes 13, so lines 6 and 7 hold 12 labels (K70A..K61A,
            // K87A, K90A and K80A..K71A, K88A, K89A): K90A and K89A take a twelfth column, as
            // K88B..K90B do on the mezzanine board. row then moves past 6 so this runs once.
            if (row == 6) {
                row++;
                sumRow = 1;
                sumCol = 13;
            }
            // All "A" characters are removed from the name for the label text. The colour comes
            // from the stored result value.
            JLabel jl = createColoredLabel(cl.getKey().toString().replace("A", ""), resultColors[Integer.parseInt(cl.getValue().toString())]);
            layeredPane.add(jl, 1);
            // The label is moved into layer 1, above the board photo in layer 0. That is where the
            // next redraw looks for it.
            layeredPane.setLayer(jl, 1, 0);
            ptMove.x = ptMove.x + xSize;
        }

        this.updateUI();
    }

    public void updateDaughterBoardRelayDisplay(String[] sSeq, int[] colorResult, int[] checkPath, boolean last) {
        int iResult = colorResult.length;
        int SlotIndex = 0;
        int LineIndex = 0;
        int LineCount = 0;
        // SlotCount 13 gives 12 labels per line, using the same wrap rule as the main board.
        int SlotCount = 13;
        boolean Changeline = false;
        for (int i = 0; i < iResult; i++) {
            if (relayResults.containsKey(sSeq[i]) == true) {
                if (colorResult[i] == SwitchCore.SELFTEST_RELAY_PASS) {
                    if (checkPath[i] == SwitchCore.SELFTEST_RELAY_RES_PATH_HIGH) {
                        relayResults.put(sSeq[i], 5);
                    } else {
                        relayResults.put(sSeq[i], colorResult[i]);
                    }
                } else {
                    relayResults.put(sSeq[i], colorResult[i]);
                }
            }
        }
        Iterator it = relayResults.entrySet().iterator();
        // This clears earlier labels and restores the start point and cell size. xSize and ySize
        // are swapped further down for the vertical column.
        if (layeredPane.highestLayer() > 0) {
            Component[] a = layeredPane.getComponentsInLayer(1);

            for (int i = 0; i < a.length; i++) {
                layeredPane.remove(a[i]);
            }
            layeredPane.validate();
            layeredPane.updateUI();
            //for secondary board picture
            ptMove = new Point(316, 90);
            ptFirst = new Point(316, 90);
            xSize = 34;
            ySize = 47;
        }

        while (it.hasNext()) {
            Map.Entry cl = (Map.Entry) it.next();

            SlotIndex++;
            // Once the vertical column has started, line wrapping is turned off.
            if (SlotIndex % SlotCount == 0 && Changeline == false) {
                SlotIndex = 1;
                LineCount++;
                LineIndex++;
                ptMove.x = ptFirst.x;
                ptMove.y = (ptFirst.y + (ySize * (LineCount)));
            }
            // Line 7 holds 11 labels (SlotCount 12), starting with K80B.
            if (LineIndex == 7) {
                LineIndex++;
                SlotIndex = 1;
                SlotCount = 12;
            }
            //remaining relays are drawn as a vertical column left of the grid
            if (LineIndex == 8 && SlotIndex == 11) {
                Changeline = true;
                ptMove.x = ptFirst.x - ySize - 5;
                ptMove.y = ptFirst.y + 3;
                xSize = 50;
                ySize = 33;
            }
            // All "B" characters are removed from the name for the label text.
            JLabel jl = createColoredLabel(cl.getKey().toString().replace("B", ""), resultColors[Integer.parseInt(cl.getValue().toString())]);
            layeredPane.add(jl, 1);
            layeredPane.setLayer(jl, 1, 0);
            if (Changeline == false)
                ptMove.x = ptMove.x + xSize;
            else {
                // In the column each label sits 33 + 15 = 48 pixels below the previous one.
                ptMove.y = ptMove.y + 0 + ySize;
                ptMove.y = ptMove.y + 15;
            }
        }
        this.updateUI();
    }

    /**
     * Returns an ImageIcon, or null if the path was invalid.
     */
    protected ImageIcon createImageIcon(String path, String description) {
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    private Image getScaledImage(Image inputImage, int targetWidth, int targetHeight) {
        // TYPE_INT_RGB has no alpha channel, so any transparent parts of the source are drawn onto
        // an opaque image.
        BufferedImage resizedImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = resizedImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Passing a null observer means only image data that is already available is drawn.
        g.drawImage(inputImage, 0, 0, targetWidth, targetHeight, null);
        g.dispose();
        return resizedImage;
    }

}
