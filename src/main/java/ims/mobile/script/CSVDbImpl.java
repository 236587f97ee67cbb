/*
 * Runs a query against a CSV asset and turns the rows into answer lists for dynamic questions.
 * loadans calls loadForQ, which calls loaddb to read the asset and reshapes each row into a text
 * and code pair. The table is stored in screen content under "ca_" plus the question id, and
 * dynaAns later reads that same key to build answers. Failures reach script code as
 * ScriptRunException with localized messages.
 */
package ims.mobile.script;

import ims.mobile.common.DebugMessage;
import ims.mobile.csvdb.CSV;
import ims.mobile.csvdb.CSVConditionException;
import ims.mobile.csvdb.CSVQueryException;
import ims.mobile.csvdb.CSVQueryParser;
import ims.mobile.csvdb.CSVToXML;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDAnswer;
import ims.mobile.quest.MDDynaAnswer;
import ims.mobile.quest.MDQuestion;
import ims.mobile.res.RES;
import ims.mobile.store.MDSetScreen;

import java.io.IOException;
import java.io.InputStream;

public class CSVDbImpl {
	/**
	 * Asset name; loaddb overwrites it with the .csv form, so the rewrite persists for later calls
	 * and error messages.
	 */
	private String db = "";
	
	public CSVDbImpl(String db) {
		this.db = db;
	}
	public String[][] loadForQ(String query,ScriptJavaCall scriptJavaCall) throws ScriptRunException {
		try {
			String [][]ret=loaddb(query,scriptJavaCall);
			CSVQueryParser qp = new CSVQueryParser(query);
			int code = -1;
			int text = -1;
			// Finds the CODE and TEXT columns by position in the select list, case-insensitively;
			// if a name repeats, the last one wins.
			for(int i = 0; i < qp.getSelectCellNames().length; i++) {
				if(qp.getSelectCellNames()[i] != null) {
					if (qp.getSelectCellNames()[i].equalsIgnoreCase("CODE")) {
						code = i;
					} else if (qp.getSelectCellNames()[i].equalsIgnoreCase("TEXT")) {
						text = i;
					}
				}
			}
			if(code == -1 && text == -1) {
				throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF1"));
			}
			// A query that selects only one of the two uses it for both, so SELECT CODE gives rows
			// where text and code are equal.
			if(code == -1) {
				code = text;
			}
			if(text == -1) {
				text = code;
			}
			// Rows are indexed by select-list position: with SELECT CODE, TEXT and a row
			// {"1","Yes"}, the result row is {"Yes","1"}.
			String [][]temp = new String[ret.length][2];
			for(int i = 0; i < ret.length; i++) {
				String textVal = ret[i][text];
				String codeVal = ret[i][code];
				temp[i][0]=textVal;
				temp[i][1]=codeVal;
			}
			return temp;
		} catch(ScriptRunException e) {
			throw e;
		} catch(CSVQueryException e) {
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF2", String.valueOf(query), String.valueOf(e.getMessage())));
		} catch(CSVConditionException e) {
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF2", String.valueOf(query), String.valueOf(e.getMessage())));
		} catch(Exception e) {
			DebugMessage.println(e);
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF3", String.valueOf(db), String.valueOf(e.getMessage())));
		}
	}

	public String[][] loaddb(String query,ScriptJavaCall scriptJavaCall) throws ScriptRunException {
		try {			
			return loaddb(query,scriptJavaCall.getScreen().getProjectActivity());
		} catch(CSVQueryException e) {
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF2", String.valueOf(query), String.valueOf(e.getMessage())));
		} catch(CSVConditionException e) {
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF2", String.valueOf(query), String.valueOf(e.getMessage())));
		} catch(Exception e) {
			DebugMessage.println(e);
			throw new ScriptRunException(RES.get("ims.script.CSVDbImpl.WTF3", String.valueOf(db), String.valueOf(e.getMessage())));
		}
	}

	public String [][] loaddb(String query,ProjectActivity pa) throws CSVQueryException, CSVConditionException, IOException {
		DebugMessage.println(db+", "+query, 1);
		// A .imsdb name, in any letter case, is read from the asset of the same base name ending
		// in .csv.
		if(db.toLowerCase().endsWith(".imsdb")) {
			db = db.substring(0, db.length() - ".imsdb".length()) + ".csv";
		}
		InputStream is = null;
		CSV csv = null;
		try {
			is = pa.openAsset(db);
			String encoding = "Cp1250";
			if (pa.getImplVersion() >= 1.1){
				encoding = "UTF8";
			}
			csv = new CSV(is, encoding);
			CSVToXML csvToXML = new CSVToXML();
			return csvToXML.ConvertCSVToArray(csv, query);
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(IOException e) {}
			}
			if(csv != null) {
				try {
					csv.close();
				} catch(IOException e) {}
			}
		}
	}
	private static void addAns(ScriptJavaCall scriptJavaCall,String [][]data,String questId){
		MDSetScreen setScreen=scriptJavaCall.getScreen().getSetScreen();
		setScreen.content.put("ca_"+questId,data);		
	}
	/**
	 * If the query fails, the exception propagates and nothing is stored, so any earlier table for
	 * that question stays.
	 */
	public void loadans(String query,ScriptJavaCall scriptJavaCall,String questId) throws ScriptRunException{
		String[][] ret = loadForQ(query, scriptJavaCall);
		addAns(scriptJavaCall,ret,questId);
	}

	public static MDAnswer[] dynaAns(MDSetScreen setScreen,MDQuestion question){
		String[][] data = (String[][])setScreen.content.get("ca_"+question.getQuestId());
		MDDynaAnswer[] mda=null;
		// null when loadans never stored data for this question; each row becomes an answer with
		// id -1, text first and code second.
		if (data==null) return null;
		mda=new MDDynaAnswer[data.length];
		for (int i=0;i<data.length;i++){
			mda[i]=new MDDynaAnswer(-1,data[i][0],data[i][1]);
		}
		return mda;
	}
}
