/*
 * Runs one manual check of EwExportManager.isSelectedChannel. It builds a set of selected channel
 * names from a comma-separated string, asks whether a single channel, given by number, id,
 * station, network and a null location, is selected, and prints the inputs together with the
 * result.
 */
package kmi.smarts.module.rtewsup.test;

import java.util.ArrayList;
import java.util.HashSet;

import kmi.smarts.module.rtewsup.EwExportManager;
import kmi.smarts.module.rtewsup.ModConfigParams;

public class ChannelMatcherTest
{
  public static void main(String[] args)
  {
    int channelNum = 1;
    String chanId = "HNN";
    String staName = "KMI";
    String netName = "KM";
    String locName = null;

    ArrayList<String> channelNamesList =
            ModConfigParams.processListString("KMI.HNN.KM.--,KMI.C8.KM.--");
    // The HashSet drops any repeated names, and the matcher receives this set rather than the
    // list.
    HashSet<String> channelNamesSet = new HashSet<String>(channelNamesList);

    boolean sel = EwExportManager.isSelectedChannel(channelNamesSet,
                                          channelNum, chanId, staName, netName, locName);
    System.out.println("EwExportManager.isSelectedChannel:  channel; chNum=" +
                        channelNum + ", chID=\"" + chanId + "\", staName=\"" + staName +
                        "\", netName=" + netName + ", locName=" + locName + ", sel=" + sel);
  }//endMain
}//end ChannelMatcherTest
