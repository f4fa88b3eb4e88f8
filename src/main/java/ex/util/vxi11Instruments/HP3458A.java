/*
 * Drives a bench DMM with short semicolon-separated commands. Configuration steps that must finish
 * first are sent with query and a trailing ID?, so the call blocks on the reply. Function and
 * filter changes are plain writes, and both are wrapped so failures name the step. Callers
 * configure through setup, then fetch single values with read.
 */
package ex.util.vxi11Instruments;

import java.util.Locale;

public class HP3458A extends SlaveDMM
{
    public static final String[] manufs = {"HEWLETT-PACKARD"};
    public static final String[] models = {"HP3458A"};
    // Appended to commands so that each of them waits for a response.
    public static final String identQuery = "ID?;\n";
    public HP3458A(String IP, String GPIB) throws Exception
    {
        super(IP, GPIB);
        manufacturer = manufs[0];
        model = models[0];
        serial = ""; // no serial number to read
        String revStr = query("REV?\n");
        // Commas in the revision reply become semicolons, so the version stays one field when
        // Instrument joins manufacturer, model, serial and version with commas for its status
        // label.
        version = revStr.trim().replace(",", ";");
    }
    @Override
    public void reset() throws Exception
    {
        try
        {
            // Sent as a single query so the appended ID? holds this call until the meter has
            // answered after the whole reset sequence.
            query("RESET; INBUF ON; END ALWAYS; AZERO ON;" + identQuery);
        }
        catch (Exception ex)
        {
            throw new Exception("Error resetting 3458a: " + ex.toString());
        }
    }
    @Override
    public String ident() throws Exception
    {
        try
        {
            return query(identQuery);
        }
        catch (Exception ex)
        {
            throw new Exception("Error identifying 3458a: " + ex.toString());
        }
    }
    @Override
    public void setNumReadings(int window, int nreps) throws Exception
    {
        try
        {
            // window goes to NPLC and nreps to NRDGS; window 10 and nreps 1 send "NPLC 10; NRDGS
            // 1; ID?;".
            query(String.format(Locale.US, "NPLC %d; NRDGS %d; " + identQuery, window, nreps));
        }
        catch (Exception ex)
        {
            throw new Exception("Error setting num readings on 3458a: " + ex.toString());
        }
    }
    @Override
    public void setFunction(DMMFunction function) throws Exception
    {
        try
        {
            switch (function)
            {
                case DmmFunctionAcv:
                    write("ACV; SETACV SYNC;");
                    break;
                case DmmFunctionDcv:
                    write("DCV;");
                    break;
                case DmmFunctionAci:
                    write("ACI;");
                    break;
                case DmmFunctionDci:
                    write("DCI;");
                    break;
                case DmmFunction2WRes:
                    write("OHM;");
                    break;
                case DmmFunction4WRes:
                    write("OHMF;");
                    break;
                case DmmFunctionFreq:
                    write("FREQ;");
                    break;
                case DmmFunctionPeriod:
                    write("PER;");
                    break;
                default:
                    // This throw is caught just below and rewrapped, so the caller sees it
                    // prefixed with the function-setting message.
                    throw new Exception("Invalid function");
            }
        }
        catch (Exception ex)
        {
            throw new Exception("Error setting function on 3458a: " + ex.toString());
        }
    }
    @Override
    public void setLevelFiltering(boolean filter) throws Exception
    {
        try
        {
            write(String.format(Locale.US, "LFILTER %s;", (filter ? "ON" : "OFF")));
        }
        catch(Exception ex)
        {
            throw new Exception("Error setting level filter on 3458a: " + ex.toString());
        }
    }
    @Override
    public double read() throws Exception
    {
        try
        {
            // Double.valueOf tolerates whitespace around the reply; a non-numeric reply surfaces
            // through the wrapped exception.
            return Double.valueOf(query("TRIG AUTO;\n"));  // autotrigger
        }
        catch (Exception ex)
        {
            throw new Exception("Error reading from 3458a: " + ex.toString());
        }
    }
    @Override
    public void setup(DMMFunction function, int window, int nreps) throws Exception
    {
        setFunction(function);
        // Errors from either step propagate with that step's own message.
        setNumReadings(window, nreps);
    }
    @Override
    public void setRange(double range) throws Exception
    {
        // %f renders six decimal places, so a range of 10 sends "RANGE 10.000000;"; unlike most
        // other operations here, errors are not rewrapped.
        write(String.format(Locale.US, "RANGE %f;", range));
    }
    @Override
    public String getCalInfo() throws Exception
    {
        return query("CALSTR?\n").trim();
    }
    @Override
    public String getSelfCalPrompt()
    {
        // A non-empty prompt makes Instrument.connect ask the user to confirm before the
        // connection completes.
        return "Please ensure that autozero has been run.";
    }
}
