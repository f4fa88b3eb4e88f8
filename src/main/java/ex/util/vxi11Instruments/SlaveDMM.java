/*
 * Base for external DMM drivers reached through a VXI-11 controller. The constructor opens the
 * GPIB device with a two-minute timeout. connect probes an address and returns the matching
 * concrete driver, and the only one it can return is HP3458A. Subclasses implement function,
 * reading count, filtering, range, read, reset and calibration text, and the VTEX function
 * overload maps onto them.
 */
package ex.util.vxi11Instruments;

import ex.spec.DmmConstants;

import jGpibEnet.GpibEnetException;
import jGpibEnet.controllers.ControllerType;

public abstract class SlaveDMM extends GenericVxi11Driver
{
    public SlaveDMM(String IP, String GPIB) throws GpibEnetException
    {
        // The controller type is fixed here, so every SlaveDMM is reached through that controller
        // kind.
        super(ControllerType.AglientE5810A, IP);
        openDevice(GPIB, timeoutms, true);
    }
    /**
     * Timeout in milliseconds, 120000 being two minutes, used for both the probe and the final
     * connection.
     */
    static final int timeoutms = 120000;
    static public SlaveDMM connect(String IP, String GPIB) throws Exception
    {
        GenericVxi11Driver temp = null;
        try
        {
            // A plain driver is opened only to identify the device; the finally below closes it
            // and the concrete driver opens its own connection, passing the extra flag the probe
            // leaves out.
            temp = new GenericVxi11Driver(ControllerType.AglientE5810A, IP);
            temp.openDevice(GPIB, timeoutms);
        }
        catch(GpibEnetException e)
        {
            temp.closeDevice();
            throw new Exception("Unable to connect to device at TCPIP::" + IP + "::" + GPIB);
        }
        String manuf = null;
        String model = null;
        try
        {
            manuf = HP3458A.manufs[0];
            // The ID? reply is taken as the model with the manufacturer assumed; any reply counts
            // as success, so the standard ident is tried only when this query throws.
            model = temp.query(HP3458A.identQuery).trim();
        }
        catch(Exception e)
        {
            // not a 3458A; try the standard identification query
            try
            {
                String identResp = temp.ident();
                String[] fields = identResp.split(",");
                // Standard identification must split into exactly four comma fields; manufacturer
                // and model are the first two.
                if(fields.length != 4)
                {
                    throw new Exception("Invalid ident response: '" + identResp + "'");
                }
                manuf = fields[0];
                model = fields[1];
            }
            catch(Exception f)
            {
                throw new Exception("Unable to identify device TCPIP::" + IP + "::" + GPIB + ": " + f.getMessage());
            }
        }
        finally
        {
            temp.closeDevice();
        }
        // Both names are matched case-insensitively against HP3458A's lists, so an ID? reply of
        // "hp3458a" still matches.
        for(String man : HP3458A.manufs)
        {
            for(String mod : HP3458A.models)
            {
                if(manuf.equalsIgnoreCase(man) && (model.equalsIgnoreCase(mod)))
                {
                    return new HP3458A(IP, GPIB);
                }
            }
        }
        // Reached for any unmatched pair, including a different instrument that answered ID?
        // without throwing.
        throw new Exception("Unsupported DMM " + manuf + " " + model);
    }
    public enum DMMFunction
    {
        DmmFunctionAcv(0),
        DmmFunctionDcv(1),
        DmmFunctionAci(2),
        DmmFunctionDci(3),
        DmmFunction2WRes(4),
        DmmFunction4WRes(5),
        DmmFunctionFreq(6),
        DmmFunctionPeriod(7);

        public int intValue()
        {
            return intValue;
        }

        private final int intValue;
        private final String stringValue;

        /**
         * Uses the same argument scheme as Instrument.Type; no String is passed, so every
         * constant's toString returns an empty string, and intValue is its listed number.
         */
        private DMMFunction(Object... args)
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
    public void setFunction(DmmConstants.VTEXDmmFunctionEnum fun) throws Exception
    {
        // Translates each VTEX function one-to-one onto DMMFunction and dispatches to the subclass
        // overload; unlisted values throw.
        switch(fun)
        {
            case VTEXDmmFunctionACVolts:
                setFunction(DMMFunction.DmmFunctionAcv);
                break;
            case VTEXDmmFunctionDCVolts:
                setFunction(DMMFunction.DmmFunctionDcv);
                break;
            case VTEXDmmFunctionACCurrent:
                setFunction(DMMFunction.DmmFunctionAci);
                break;
            case VTEXDmmFunctionDCCurrent:
                setFunction(DMMFunction.DmmFunctionDci);
                break;
            case VTEXDmmFunction2WireRes:
                setFunction(DMMFunction.DmmFunction2WRes);
                break;
            case VTEXDmmFunction4WireRes:
                setFunction(DMMFunction.DmmFunction4WRes);
                break;
            case VTEXDmmFunctionFreq:
                setFunction(DMMFunction.DmmFunctionFreq);
                break;
            case VTEXDmmFunctionPeriod:
                setFunction(DMMFunction.DmmFunctionPeriod);
                break;
            default:
                throw new Exception("Invalid function for slaveDMM: " + fun.toString());
        }
    }
    public abstract void setFunction(DMMFunction fun) throws Exception;
    /**
     * HP3458A implements this as setFunction followed by setNumReadings.
     */
    public abstract void setup(DMMFunction fun, int window, int nreps) throws Exception;
    public abstract void setNumReadings(int window, int nreps) throws Exception;
    public abstract void setLevelFiltering(boolean filter) throws Exception;
    public abstract void setRange(double range) throws Exception;
    public abstract double read() throws Exception;
    public abstract void reset() throws Exception;
    public abstract String getCalInfo() throws Exception;
    public abstract String getSelfCalPrompt();
}
