/*
 * STAND-IN for the SMARTS host program, which no registry serves.  It does the host's part
 * for one module and no more:
 *   java kmi.smarts.lib.ModuleHost <moduleClass> <moduleConfig> <hardwareConfig> <packetsFile>
 * Both configs are key=value files.  Packets file: one packet a line,
 * "<digitizerID> <channelNumber> <samplesPerSecond> <startEpochMillis> <sample> ...";
 * "EOF" is an end-of-file marker and "TRIGGER" a system-trigger packet; blank lines and
 * lines starting with '#' are skipped.
 */
package kmi.smarts.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import kmi.tools.Parameters;

public class ModuleHost
{
    public static final String SOURCE_NAME = "ModuleHost";

    protected final SMARTSModule moduleObj;
    protected boolean firstArrivalDone = false;

    /**
     * Loads both configs, creates the module from its class name and calls its onCreate().
     */
    public ModuleHost(String moduleClassName, String moduleConfigFile, String hardwareConfigFile)
                                                                               throws Exception
    {
        RuntimeParams.paramsObj = loadParams(hardwareConfigFile);
        moduleObj = (SMARTSModule)Class.forName(moduleClassName)
                                                    .getDeclaredConstructor().newInstance();
        moduleObj.configObj = loadParams(moduleConfigFile);
        moduleObj.onCreate();
    }

    protected static Parameters loadParams(String fileName) throws IOException
    {
        Properties propsObj = new Properties();
        try(FileReader readerObj = new FileReader(fileName))
        {
            propsObj.load(readerObj);
        }
        return new Parameters(propsObj);
    }

    /** Hands the packet on one packets-file line to the module. */
    public void deliverPacket(String line)
    {
        String[] fieldsArr = line.trim().split("\\s+");
        if(fieldsArr[0].length() <= 0 || fieldsArr[0].startsWith("#"))
            return;
        SMARTSData dataObj;
        if("EOF".equals(fieldsArr[0]))
            dataObj = new SMARTSData(SMARTSData.EOF_KIND, null, 0, 0.0, 0L, new int[0]);
        else if("TRIGGER".equals(fieldsArr[0]))
            dataObj = new SMARTSData(SMARTSData.TRIGGER_KIND, null, 0, 0.0, 0L, new int[0]);
        else
        {
            int[] samplesArr = new int[fieldsArr.length - 4];
            for(int i=0; i<samplesArr.length; ++i)
                samplesArr[i] = Integer.parseInt(fieldsArr[i + 4]);
            dataObj = new SMARTSData(SMARTSData.DATA_KIND, fieldsArr[0],
                                     Integer.parseInt(fieldsArr[1]),
                                     Double.parseDouble(fieldsArr[2]),
                                     Long.parseLong(fieldsArr[3]), samplesArr);
        }
        if(!firstArrivalDone)
        {
            firstArrivalDone = true;
            moduleObj.onFirstArrival(SOURCE_NAME, dataObj);
        }
        moduleObj.onArrival(SOURCE_NAME, dataObj);
    }

    public void deliverPackets(String packetsFile) throws IOException
    {
        try(BufferedReader readerObj = new BufferedReader(new FileReader(packetsFile)))
        {
            String line;
            while((line = readerObj.readLine()) != null)
                deliverPacket(line);
        }
    }

    /** Marks shutdown pending and calls the module's onQuit(). */
    public void quit()
    {
        SMARTSModule.shutdownPendingFlag = true;
        moduleObj.onQuit();
    }

    public static void main(String[] args) throws Exception
    {
        if(args.length != 4)
        {
            System.err.println("Usage:  ModuleHost moduleClassName moduleConfigFile " +
                                                      "hardwareConfigFile packetsFile");
            System.exit(1);
        }
        ModuleHost hostObj = new ModuleHost(args[0], args[1], args[2]);
        hostObj.deliverPackets(args[3]);
        System.out.println("Hit 'Q' to quit");
        BufferedReader inputObj = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while((line = inputObj.readLine()) != null && !"Q".equalsIgnoreCase(line.trim()));
        hostObj.quit();
    }
}
