/*
 * Holds the decoder settings as public mutable fields; BarcodeDecoder.Options returns one shared
 * instance. A decoder sends these values to the native side only when it is constructed, so they
 * must be set before the decoder is created. The nested classes name the values each field
 * accepts. The defaults select dot labels, regular speed and auto filtering for Data Matrix, and a
 * small quiet zone, any symbology, any cell color and auto filtering for QR codes.
 */
package decoding.twodtg.com.twodtgdecodelib2;

public class BarcodeDecoderOptions
{
	public int DataMatrix_LabelMode = 3; // Barcode Label Format: 0- regular, 3- dot
	public int DataMatrix_SpeedMode = 4; // Speed Mode: 0- express, 4- regular, 5- ultimate
	public int DataMatrix_FilterMode = 4; // Filter Mode: 3- sharp mask, 4- auto, 5- BWR, 6- SM_BWR
	public int QRCode_QuietZone = 1; 	// 0- QRQZ_STANDARD, 1- QRQZ_SMALL (Def)
	public int QRCode_Symbology = 2; 	// 0- QRC_NORMAL,   1- QRC_MICRO,  2- QRC_ANY (Def)
	public int QRCode_CellColor = 3; 	// 1- QRCL_BLACKONWHITE, 2- QRCL_WHITEONBLACK, 3- QRCL_ANY (Def)
	public int QRCode_FilterMode = 1;  // 0- QRFM_NON, 	  1- QRFM_AUTO (Def)
	
	public static class DataMatrixLabelMode
	{
		public static final int LM_REGULAR = 0;
		public static final int LM_REG_DOT = 3;
	}
	public static class DataMatrixSpeeMode
	{
		public static final int DMSP_EXPRESS   = 0;
		public static final int DMSP_REGULAR   = 4;
		public static final int DMSP_ULTIMATE  = 5;
	}
	
	public static class DataMatrixFilterMode
	{
		public static final int FM_SHARPMASK = 3;
		public static final int FM_BWR = 5;
		public static final int FM_SM_BWR = 6;
		public static final int FM_AUTO = 4;
	}	
	
	public static class QRCodeQuietZone
	{
		public static final int QRQZ_STANDARD   = 0;
		public static final int QRQZ_SMALL   	= 1;
	}	
	
	public static class QRCodeSymbology
	{
		public static final int QRC_NORMAL   	= 0;
		public static final int QRC_MICRO   	= 1;
		public static final int QRC_ANY   		= 2;
	}
	
	public static class QRCodeCellColor
	{
		public static final int QRCL_BLACKONWHITE   = 1;
		public static final int QRCL_WHITEONBLACK   = 2;
		public static final int QRCL_ANY   			= 3;
	}
	
	
	
	public static class QRCodeFilterMode
	{
		public static final int QRFM_NON   = 0;
		public static final int QRFM_AUTO  = 1;
	}
}
