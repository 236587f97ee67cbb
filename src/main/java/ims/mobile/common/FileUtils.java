/*
 * Recursively deletes files under dir whose modification time lies more than olderThanMillis in
 * the past, then deletes each directory, dir included, that is left empty.
 */
package ims.mobile.common;

import android.support.v4.provider.DocumentFile;

import ims.mobile.files.FileContent;

public class FileUtils {
	public static void FindDelete(FileContent fc, String dir,long olderThanMillis)
	{
		DocumentFile[] pliki=fc.listDir(dir);
		if (pliki!=null)
		{
			for (int i=0;i<pliki.length;i++){
				if(pliki[i].isDirectory()){
					FindDelete(fc,dir+"/"+pliki[i].getName(),olderThanMillis);
				}
				else {
				  // A lastModified of 0 never counts as old. With olderThanMillis 86400000, a file
				  // last changed 25 hours ago is deleted.
				  if(pliki[i].lastModified()<(SystemClock.currentTimeMillis()-olderThanMillis)&&pliki[i].lastModified()!=0)
				  {
					  String name=pliki[i].getName();
					  if(fc.deleteFile(dir, name))
						  DebugMessage.println("File "+dir+"/"+name+" has been deleted ",DebugMessage.MESSAGE);
				  }
				}
			}
			// Remove the directory itself once it is empty
			pliki=fc.listDir(dir);
			if (pliki!=null) 
				if(pliki.length==0)
				{
					if (fc.deleteFile(dir, null))
						DebugMessage.println("Directory "+dir+" has been deleted ",DebugMessage.MESSAGE);
				}
		}
	}
}
