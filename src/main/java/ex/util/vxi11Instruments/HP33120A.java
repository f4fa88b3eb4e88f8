/*
 * Drives a function generator that identifies itself with a four-field comma-separated reply. It
 * sets sine output and reads the calibration string. The sine setting command is followed by
 * polling for operation-complete.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class HP33120A extends FunctionGenerator
{
    public static final String[] manufs = {"HEWLETT-PACKARD", "Agilent Technologies"};
    public static final String[] models = {"33120A", "33220A"};

    public HP33120A(String IP, String GPIB) throws Exception
    {
        super(IP, GPIB);
        String idnResp = ident().trim();
        String[] fields = idnResp.split(",");
        // Any reply that doesn't split into exactly four fields, such as "X,Y,Z", is refused.
        if(fields.length != 4)
        {
            throw new Exception(String.format(Locale.US, "Unable to identify instrument at TCP::%s::%s", IP, GPIB));
        }
        manufacturer = fields[0];
        model = fields[1];
        serial = fields[2];
        version = fields[3];
    }
    private final static int opCompleteRetries = 3;
    private void waitForOpComplete() throws Exception
    {
        int retries = 0;
        // Polls up to four times in total, the first query plus three retries; a reply that isn't
        // an integer throws NumberFormatException out of this loop.
        while(Integer.valueOf(query("*OPC?\n").trim()) != 1)
        {
            retries++;
            if(retries > opCompleteRetries)
            {
                throw new Exception(String.format(Locale.US, "HP33120A: Waited %d times for operation to complete.", opCompleteRetries));
            }
        }
    }
    @Override
    public void setSine(double amp, double freq) throws Exception
    {
        // Frequency comes before amplitude here, the reverse of the parameter order, with a zero
        // offset; 1000 Hz is formatted as 1.0000000e+03.
        String sineSetup = String.format(Locale.US, "APPLY:SIN %12.7e, %12.7e, %12.7e;\n", freq, amp, 0.0);
        write(sineSetup);
        waitForOpComplete();
    }
    @Override
    public String getCalInfo() throws Exception
    {
        return query("CAL:STR?\n").trim();
    }
    @Override
    public String getSelfCalPrompt()
    {
        // A null prompt makes Instrument.connect skip its confirmation dialog.
        return null;
    }
}
