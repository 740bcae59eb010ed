/*
 * Picks a ProcessInfo from the os.name prefix without regard to case: windows, linux or mac, with
 * NullProcessInfo for anything else. Each call builds a new instance.
 */
package eu.evmevex.agent;

import eu.evmevex.agent.perfmon.WindowsProcessInfo;

public class ProcessInfoFactory {

    public static ProcessInfo create(){
        String os = System.getProperty("os.name");
        if(os.toLowerCase().startsWith("windows")){
            return new WindowsProcessInfo();
        }else if(os.toLowerCase().startsWith("linux")){
            return new LinuxProcessInfo();
        }else if(os.toLowerCase().startsWith("mac")){
            return new MacProcessInfo();
        }else{
            return new NullProcessInfo();
        }

    }
}
