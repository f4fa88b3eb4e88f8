/*
 * Represents one instrument role in a connection form: a lazily built host field, editable address
 * combo and status label laid out in one grid row, plus the driver connected for that role.
 * connect reads host and address and picks a Calibrator, SlaveDMM or FunctionGenerator by role. It
 * then asks the user for a missing serial number and to confirm the calibration text, plus a
 * self-calibration prompt when the driver has one. Cancelling any dialog disconnects. The used and
 * enabled flags, together with whether a driver is held, decide whether the host and address
 * fields are editable.
 */
package ex.util.vxi11Instruments;

import ex.Sfp;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Instrument
{
    private JTextField host;
    private JComboBox gpib;
    private JLabel status;
    private Sfp sfpCalls;
    private Type type;
    /**
     * When false, connect returns at once, discoverDevices returns null and the input fields stay
     * disabled.
     */
    private boolean used = true;
    private boolean enabled = true;
    public GenericVxi11Driver driver;
    /**
     * Calibration text as confirmed or edited by the user in connect; disconnect resets it to
     * empty.
     */
    public String calInfo;

    public enum Type
    {
        InstrumentTypeCalibrator(0, "Calibrator"),
        InstrumentTypeDmm(1, "External DMM"),
        InstrumentTypeFuncGen(2, "Function Generator");

        public int intValue()
        {
            return intValue;
        }

        private final int intValue;
        private final String stringValue;

        /**
         * Takes the last Integer and last String among the arguments, defaulting to 0 and an empty
         * string; InstrumentTypeDmm(1, "External DMM") gets intValue 1 and prints as "External
         * DMM".
         */
        private Type(Object... args)
        {
            Integer inum = new Integer(0);
            String scod = new String();
            for (Object obj : args)
            {
                if (obj instanceof Integer)
                {
                    inum = (Integer) obj;
                }
                if (obj instanceof String)
                {
                    scod = (String) obj;
                }
            }
            intValue = inum;
            stringValue = scod;
        }

        @Override
        public String toString()
        {
            return stringValue;
        }
    }
    public Instrument(Sfp sfpp, Type ttype)
    {
        sfpCalls = sfpp;
        type = ttype;
    }
    public JTextField getHost()
    {
        if(host == null)
        {
            host = new JTextField(6);
        }
        return host;
    }
    public JComboBox getGpib()
    {
        if(gpib == null)
        {
            gpib = new JComboBox();
            gpib.setEditable(true);
            Dimension size = gpib.getSize();
            size.width = 80;
            // Only the width is forced to 80; the height is whatever the combo's current size
            // reports.
            gpib.setPreferredSize(size);
        }
        return gpib;
    }
    public JLabel getStatus()
    {
        if(status == null)
        {
            status = new JLabel("Disconnected");
        }
        return status;
    }
    /**
     * Places label, host, address and status in columns 0 to 3 of the given row, each one cell
     * with 4-pixel insets; these constraints take effect under a GridBagLayout.
     */
    public void addInRow(JPanel panel, int row)
    {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(4, 4, 4, 4);
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.gridy = row;
        gridBagConstraints.gridx = 0;
        panel.add(new JLabel(type.toString()), gridBagConstraints);
        gridBagConstraints.gridx = 1;
        panel.add(getHost(), gridBagConstraints);
        gridBagConstraints.gridx = 2;
        panel.add(getGpib(), gridBagConstraints);
        gridBagConstraints.gridx = 3;
        panel.add(getStatus(), gridBagConstraints);
    }
    public void connect() throws Exception
    {
        if(!used)
        {
            return;
        }
        // Locks the host and address fields while connecting; the final updateEnables keeps them
        // locked once a driver is held.
        setEnabled(false);
        String IP = getHost().getText();
        // A null selection becomes an empty string, which the check below rejects.
        String GPIB = Objects.toString(getGpib().getSelectedItem(), "");
        if(IP.length() < 1)
        {
            throw new Exception("You must specify a hostname to connect to the " + type.toString());
        }
        if(GPIB.length() < 1)
        {
            throw new Exception("You must specify a device address to connect to the " + type.toString());
        }
        String calMessage = null;
        // Each factory connect picks a concrete driver by identification; calibration text and
        // prompt are read before any dialog appears.
        switch(type)
        {
            case InstrumentTypeCalibrator:
            {
                Calibrator cal = Calibrator.connect(IP, GPIB);
                driver = cal;
                calInfo = cal.getCalInfo();
                calMessage = cal.getSelfCalPrompt();
            }
            break;
            case InstrumentTypeDmm:
            {
                SlaveDMM dmm = SlaveDMM.connect(IP, GPIB);
                driver = dmm;
                calInfo = dmm.getCalInfo();
                calMessage = dmm.getSelfCalPrompt();
            }
            break;
            case InstrumentTypeFuncGen:
            {
                FunctionGenerator gen = FunctionGenerator.connect(IP, GPIB);
                driver = gen;
                calInfo = gen.getCalInfo();
                calMessage = gen.getSelfCalPrompt();
            }
            break;
            default:
                throw new Exception("Invalid device type " + type.toString());
        }
        // Repeats the prompt while the serial is null, empty or "0": an empty entry asks again,
        // Cancel (null) disconnects and throws, and any other entry leaves the loop on the next
        // pass.
        do
        {
            if((driver.serial == null)
                    || (driver.serial.length() < 1)
                    || (driver.serial.equals("0")))
            {
                driver.serial = JOptionPane.showInputDialog(String.format(Locale.US, "The %s at TCP::%s::%s did not provide a serial number. Please enter it now.", driver.model, getHost().getText(), getGpib().getSelectedItem().toString()));
                if(driver.serial == null)
                {
                    // bail out
                    disconnect();
                    throw new Exception("Cancelled");
                }
            }
            else
            {
                break;
            }
        } while(true);
        // Shows the driver's calibration text prefilled for editing; Cancel returns null, which
        // aborts the connection.
        calInfo = JOptionPane.showInputDialog(
                String.format(Locale.US, "The %s returned the following calibration information.\nCorrect it if necessary and click OK.", driver.model),
                calInfo);
        if(calInfo == null)
        {
            disconnect();
            throw new Exception("Cancelled");
        }
        // Only drivers with a non-empty self-cal prompt get this dialog; any answer other than OK
        // aborts.
        if( (calMessage != null) && (calMessage.length() > 0) )
        {
            if(JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(null,
                    String.format(Locale.US, "%s: %s", driver.model, calMessage), String.format(Locale.US, "%s Setup", type.toString()), JOptionPane.OK_CANCEL_OPTION))
            {
                disconnect();
                throw new Exception("Cancelled");
            }
        }
        // The label shows the four driver fields joined by commas; updateEnables then locks the
        // inputs because a driver is now held.
        getStatus().setText(String.format(Locale.US, "%s,%s,%s,%s", driver.manufacturer, driver.model, driver.serial, driver.version));
        updateEnables();
    }
    /**
     * Inputs are editable only when the role is used, not locked by setEnabled(false), and no
     * driver is connected.
     */
    private void updateEnables()
    {
        getHost().setEnabled(used && enabled && (driver == null));
        getGpib().setEnabled(used && enabled && (driver == null));
    }
    public void setEnabled(boolean tf)
    {
        enabled = tf;
        updateEnables();
    }
    public void setUsed(boolean tf)
    {
        used = tf;
        updateEnables();
    }
    /**
     * Works whether or not a driver is held, and always unlocks the inputs and clears the status
     * and calibration text.
     */
    public void disconnect()
    {
        if(driver != null)
        {
            driver.closeDevice();
            driver = null;
        }
        setEnabled(true);
        getStatus().setText("Disconnected");
        calInfo = "";
    }
    public Runnable discoverDevices(Map<String, Object[]> known)
    {
        final String controller = getHost().getText();
        // Skipped when locked, unused or no controller host is given.
        if(!enabled || !used || controller.length() < 1)
        {
            return null;
        }
        final Object[] devs;
        // The map serves as a per-host cache: a host already in it isn't scanned again, and a
        // fresh result is stored for later calls; with a null map every call scans.
        if( (known != null) && known.containsKey(controller) )
        {
            devs = known.get(controller);
        }
        else
        {
            devs = GenericVxi11Driver.discoverDevices(
                    controller, "gpib0,", 32).toArray();
            if(known != null)
            {
                known.put(controller, devs);
            }
        }
        // The scan has already finished at this point; the Runnable only replaces the combo's
        // items with the found devices, so it can be run separately on the thread that owns the
        // Swing components.
        return new Runnable()
        {
            @Override
            public void run()
            {
                getGpib().removeAllItems();
                for(Object dev : devs)
                {
                    getGpib().addItem(dev);
                }
            }
        };
    }
}
