package ex.spec;

/**
 * Constants shared by the code that drives a DMM, internal or external.
 */
public class DmmConstants {
	/**
	 * What a DMM measures; a calibrator is set to source the same quantity.
	 */
	public enum VTEXDmmFunctionEnum {
		/**
		 * The constants are in ordinal order. Inserting one shifts the ordinal of every constant
		 * after it.
		 */
		VTEXDmmFunctionACVolts,
		VTEXDmmFunctionDCVolts,
		VTEXDmmFunctionACCurrent,
		VTEXDmmFunctionDCCurrent,
		VTEXDmmFunction2WireRes,
		VTEXDmmFunction4WireRes,
		VTEXDmmFunctionFreq,
		VTEXDmmFunctionPeriod
	}
}
