/*
 * Drives a source that supports DC voltage output only. setDCV encodes the volts into a
 * fixed-width setting of a sign, six digit characters and a range digit, and standby and reset
 * both output zero volts. Every other calibrator operation throws "Not supported".
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class KH522 extends Calibrator
{
    public static final String[] manufs = {"Electronic Development Company"};
    public static final String[] models = {"Model 522"};

    public KH522(String IP, String GPIB) throws Exception
    {
        super(IP, GPIB);
        manufacturer = manufs[0];
        model = models[0];
        serial = ""; // no serial number to read
        version = "";
    }
    public static String subset(double val, int exp)
    {
        // Nudges val up so that truncating a quotient that floating point leaves just below a
        // whole number doesn't drop a digit.
        val += 1e-10;
        String[] result = {"", "", "", "", "", ""};
        for(int i = 0; i < result.length; i += 1)
        {
            double unit = Math.pow(10.0, exp - i);
            int digit = (int)(val / unit);
            // A quotient of 10 or 11 is written as "J" and only ten units are removed, so the
            // excess carries into the next lower position.
            if( (digit == 11) || (digit == 10))
            {
                result[i] = "J";
                digit = 10;
            }
            else
            {
                result[i] = String.format(Locale.US, "%d", digit);
            }
            val -= (digit * unit);
        }
        // Example: subset(1.5, 0) yields digits 1, 5, 0, 0, 0, 0 and returns "150000".
        return String.format(Locale.US, "%s%s%s%s%s%s", result[0], result[1], result[2], result[3], result[4], result[5]);
    }
    public static String setting(double val) throws Exception
    {
        String sign = "+";
        if(val < 0.0)
        {
            sign = "-";
            val *= -1.0;
        }
        String settingstr;

        // Zero gets a fixed string with no sign, still eight characters plus a newline like every
        // other setting.
        if(val == 0.0)
        {
            return "00000000\n";
        }
        else if(val <= 0.111111)
        {
            settingstr = subset(val, -2) + "0";
        }
        else if(val <= 11.1111)
        {
            // The range digit is 0 for exponent -2, 1 for exponent 0 and 2 for exponent 1; 1.5
            // falls in this band and gives "+" + "150000" + "1" + "\n" = "+1500001\n".
            settingstr = subset(val, 0) + "1";
        }
        else if(val <= 111.111)
        {
            settingstr = subset(val, 1) + "2";
        }
        else
        {
            // Magnitudes above 111.111 are rejected with the sign restored in the message.
            throw new Exception(String.format(Locale.US, "Tried to set invalid voltage for KH522: %s%f", sign, val));
        }
        return sign + settingstr + "\n";
    }
    @Override
    public void setDCV(double volts) throws Exception
    {
        String set = setting(volts);
        write(set);
        // Pauses 100 ms after each setting before returning.
        Thread.sleep(100);
    }
    @Override
    public String getCalInfo() throws Exception
    {
        return "";
    }
    @Override
    public String getSelfCalPrompt()
    {
        return null;
    }
    @Override
    public void requireBoost() throws Exception
    {
        throw new Exception("Not supported");
    }
    @Override
    public void setACI(double mA, double hz) throws Exception
    {
        throw new Exception("Not supported");
    }
    @Override
    public void setACV(double volts, double hz) throws Exception
    {
        throw new Exception("Not supported");
    }
    @Override
    public void setBoost(boolean tf) throws Exception
    {
        throw new Exception("Not supported");
    }
    @Override
    public void setDCI(double mA) throws Exception
    {
        throw new Exception("Not supported");
    }
    @Override
    public void setExtSense(boolean tf) throws Exception
    {
        throw new Exception("Not supported");
    }
    @Override
    public double setR(double ohms) throws Exception
    {
        throw new Exception("Not supported");
    }
    @Override
    public void setRComp(boolean tf) throws Exception
    {
        throw new Exception("Not supported");
    }
    @Override
    public void standby() throws Exception
    {
        setDCV(0);
    }
    @Override
    public void reset() throws Exception
    {
        standby();
    }
    public static final String idnResp = "*IDN";
}
