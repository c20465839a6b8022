/*
 * Declares the Java side of a native library: every method except the constructor is native and is
 * implemented in the library that the static block loads when the class is first initialised. The
 * Java code keeps no per-instance state, and the only field is the static devicePath shared by all
 * instances.
 */
package serial.jni;

public class SerialPort {
	/**
	 * It is public, static and non-final, so any code may reassign it and every instance sees the
	 * change.
	 */
	public static String devicePath = "/dev/ttyUSB250";

	public SerialPort() {
	}

	// JNI
	public native void initNativeMsg(Object syncObj);
	
	public native void saveCase(String patientIdentifyID,String filePath,int outFormat);
	
	public native void cancelCase();
	public native int Sopen(int port);
	public native void Sclose();
	/**
	 * getData returns an array, while getDataEX takes a caller-supplied array and returns nothing.
	 */
	public native short[] getData();
	public native void getDataEX(short[] out);
	public native void setFilter(int filter);
	public native void setDemoFilePath(String demoFilePath);
	public native void BGEnd();
	public native void BGDataAdd();
	/**
	 * Each Depackage method takes a raw byte buffer and returns an int computed in native code.
	 * The variants ending in 18 further down take the same byte[] argument.
	 */
	public native int BGPreEcgDepackage(byte[] buf);
	public native int BGLeadDepackage(byte[] buf);
	public native int BGBatteryDepackage(byte[] buf);
	public native int BGPaceDepackage(byte[] buf);
	public native int BGVersionDepackage(byte[] buf);
	public native int BGOverloadDepackage(byte[] buf);
	public native int BGLostDepackage(byte[] buf);
	public native int BGNibpStateDepackage(byte[] buf);
	public native int BGNibpResultDepackage(byte[] buf);
	public native int BGSpO2ResultDepackage(byte[] buf);
	public native int BGNibpCuffDepackage(byte[] buf);
	public native int BGSpO2ConnectStateDepackage(byte[] buf);
	public native int BGQueryParamsDepackage(byte[] buf);
	public native int BGStepResetDepackage(byte[] buf);
	public native int BGStepDataDepackage(byte[] buf);
	public native void setECGTab(boolean b);
	public native void packUpLoad(String xml);
	public native void packUpLoadEx(String africaTime,String anaData);
	public native void setSpO2(int spo2,int pulse);
	public native void setTEMP(int temp);
	public native void setGLU(int glu);
	public native void setNIBP(int isNIBP, int pluse, int sys);
	public native void setUrine(String bld, String bil, String kt, String ld,
            String nit, String pro, String ro, String sg, String uBG,
            String vc, String ph);
	public native void HidStart();
	public native void HidEnd();
	public native void HidDataAdd();
	public native int HidPreEcgDepackage(byte[] buf);
	public native int HidLeadDepackage(byte[] buf);
	public native void setPatientInfo(String birthday, String sex,
            String restingHR, String isPacemaker);
	public native void getCode(byte[] buff);
	public native int calcCode(byte[] buff);
	/**
	 * The three-argument overload omits the ecgwaveA and isPacemaker ints that the longer form and
	 * the 18 and 15 variants take.
	 */
	public native int ecgAnalyzeToXml(String xmlPath,String srcFileName,String time);
	public native int ecgAnalyzeToXml(String xmlPath,String srcFileName, String time, int ecgwaveA, int isPacemaker);
	public native int ecg18AnalyzeToXml(String xmlPath,String srcFileName, String time, int ecgwaveA, int isPacemaker);
	public native int ecg15AnalyzeToXml(String xmlPath,String srcFileName, String time, int ecgwaveA, int isPacemaker);
	public native int ecgDataToAECG(String srcFileName,String savePath);
	public native int ecg18DataToAECG(String srcFileName,String savePath);
	public native int ecg15DataToAECG(String srcFileName,String savePath);
	public native void setTextAndPicture(String fileName, String[] textArray);
	public native void BGStart(int type);
	public native int BGPreEcgDepackage18(byte[] buf);
	public native int BGLeadDepackage18(byte[] buf);
	public native void setLead18Type(int lead18Type);
	public native void IOException();
	 
	 static {
		 // This runs once at class initialisation. If the library cannot be found,
		 // System.loadLibrary throws UnsatisfiedLinkError and no method of this class can be used.
		 System.loadLibrary("Wave-NO-VIEW-1.7.3");
	 }
}
