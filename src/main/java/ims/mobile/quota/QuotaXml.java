/*
 * Keeps per-quota cell counters in local quota files and refreshes them from the server. readQuota
 * loads a project's file for one MDQuota into its cells, and updateQuota merges an MDQuota's
 * values back into that file, rewriting it only when some attribute really changed. Server refresh
 * is two calls in order: synchroQuota downloads and checks the quota XML, then updatingQuota
 * parses it into MDQuota objects and passes each to updateQuota in synchro mode. Each file is
 * named from the quota id, and the encrypted ".xmls" form is preferred over plain ".xml" for
 * reading and always used for writing.
 */
package ims.mobile.quota;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.SynchroListener;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.XMLDocument;
import ims.mobile.common.archive.ArchiveCryptInputStream;
import ims.mobile.common.archive.ArchiveCryptOutputStream;
import ims.mobile.encrypt.EncryptAuth;
import ims.mobile.files.FileContent;
import ims.mobile.lib.R;
import ims.mobile.main.CadasActivity;
import ims.mobile.main.ProjectActivity;
import ims.mobile.quest.MDQuota;
import ims.mobile.quest.MDQuotaCell;
import ims.mobile.synchro.ClientMessageException;
import ims.mobile.synchro.RemoteConnectException;
import ims.mobile.synchro.Synchro;
import ims.mobile.synchro.SynchroCancelException;
import ims.mobile.synchro.XmlException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class QuotaXml extends XMLDocument {
    /**
     * Gates the timing and tracing messages printed by the methods below; nothing in this class
     * ever sets it to false.
     */
    private boolean isTest = true;
    
    /**
     * Activity context used for file access, log writing, string resources, server address and
     * credentials.
     */
    private CadasActivity ca;
    private String projectId;
    
	/**
	 * Neither constructor opens a file; each method opens its own FileContent for projectId.
	 */
	public QuotaXml(CadasActivity ca, String projectId) throws FileNotFoundException {
		this.ca = ca;
		this.projectId = projectId;
	}

	/**
	 * Uses the activity both as the context and as the source of the project id.
	 */
	public QuotaXml(ProjectActivity pa) throws FileNotFoundException {
		this(pa, pa.getProjectId());
	}

    /**
     * Fills mdQuota from its file; if neither the ".xmls" nor the ".xml" file exists, it returns
     * without touching the quota.
     */
    public void readQuota(MDQuota mdQuota) throws Exception {
        InputStream is = null;
        
        long time = SystemClock.currentTimeMillis();
        
        // The encrypted name is tried first, so an ".xmls" file wins whenever both exist.
        String quotaFile = "quota_" + mdQuota.getQuotaId() + ".xmls";
        
        try {
            try {
                FileContent fc = new FileContent(ca, projectId);
                is = fc.getFileInputStream(null, quotaFile);
                if (is == null) {
                    quotaFile = "quota_" + mdQuota.getQuotaId() + ".xml";
                    is = fc.getFileInputStream(null, quotaFile);
                }
            } catch (Exception e) {
                // Logs the file under the name tried last, which is the ".xml" name if the
                // fallback was reached before the failure.
                Utils.writeFileToLog(ca, projectId, null, quotaFile);
                throw e;
            }
            
            try {
                DebugMessage.println("start readQuota file:" + quotaFile + " exists:" + (is != null) + " title:"+mdQuota.getTitle() + " #" + mdQuota.getQuotaId(), 9);
                // A missing file is not an error; the finally block still prints the timing line.
                if (is == null) return;
                
                // Only ".xmls" content is wrapped for decryption; the plain ".xml" stream is
                // parsed as is.
                if (quotaFile.endsWith(".xmls")) {
                    is = new ArchiveCryptInputStream("CHANGE_ME_FILE_PASSWORD", is);
                }
                
                DebugMessage.println("read readQuota file:" + quotaFile, 9);
        
        
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        	    DocumentBuilder builder = dbf.newDocumentBuilder();
        	    InputSource is1 = new InputSource(is);
        	    Document doc = builder.parse(is1);
        	    
        	    // The first child of the document is taken as the QUOTA element, with no name
        	    // check.
        	    Node qNode = doc.getFirstChild();
        	    if (qNode == null) throw new IllegalArgumentException("Bad quota file for project " + projectId + " quotaId:" + mdQuota.getQuotaId());
        	    
        	    String value = getAttribute(qNode, "show_quota");
        	    // An absent attribute stores null rather than false, so "unset" stays distinct
        	    // from an explicit value.
        	    mdQuota.setShowQuota(value == null ? null : Boolean.valueOf(value));
        	    value = getAttribute(qNode, "filtered");
        	    mdQuota.setFiltered(value == null ? null : Boolean.valueOf(value));
        	    
        	    Node[] cellNodes = getChildsForName(qNode, "DEF");
        	    // When the file has no DEF elements, every cell keeps its current values,
        	    // including its target.
        	    if (cellNodes.length != 0) {
            	    for(MDQuotaCell cell : mdQuota.getCells()) {
            	        // Cells are matched to DEF elements by their joined answer-id string
            	        // against the ans_id attribute.
            	        Node cellNode = getCellNode(cellNodes, cell.getAnswerIdsAsStr());

    					if (cellNode != null) {
                            Node node = cellNode.getAttributes().getNamedItem("filter");
    	                    // Only the first character of the filter attribute is kept.
    	                    if (node != null) cell.setFilter(node.getNodeValue().charAt(0));
    	                
    	                    // Each counter is read with getNodeValue, which is given the cell's
    	                    // current value as its third argument.
    	                    cell.setCompleted(getNodeValue(cellNode, "completed", cell.getCompleted()));
    	                    cell.setTarget(getNodeValue(cellNode, "target", cell.getTarget()));
    	                    cell.setAppointment(getNodeValue(cellNode, "appointment", cell.getAppointment()));                    
    	                    cell.setInterrupted(getNodeValue(cellNode, "interrupted", cell.getInterrupted()));                    
    	                    cell.setProgress(getNodeValue(cellNode, "progress", cell.getProgress()));                    
    					} else 
    					    cell.setTarget(0);
            	    }
        	    }

                DebugMessage.println("end readQuota file:" + quotaFile, 9);
            } catch (Exception e) {
                Utils.writeFileToLog(ca, projectId, null, quotaFile);
                throw e;
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    //ignore
                }
            }
            
            if (isTest) DebugMessage.println(mdQuota.getQuotaId() + ": All time:" + (SystemClock.currentTimeMillis()-time));
        }
       
    }
	
	/**
	 * Turns a server QUOTAS document into new MDQuota objects; any structural error aborts the
	 * whole parse, so no partial array is returned.
	 */
	private MDQuota[] parseQuotas(Document doc) throws Exception {
	    long time = SystemClock.currentTimeMillis();
	    ArrayList<MDQuota> ret = new ArrayList<MDQuota>();
	    try {
    	    Node root = doc.getFirstChild();
    	    // The root name check ignores case, so "quotas" is accepted too.
    	    if (root == null || !root.getNodeName().equalsIgnoreCase("QUOTAS")) throw new IllegalArgumentException("Bad quota file for project " + projectId);
    	    
    	    Node[] nodes = getChildsForName(root, "QUOTA");
    	    
    	    for(Node node : nodes) {
                MDQuota mdQuota = new MDQuota();
                
                String quotaId = getAttribute(node, "id");
                // The id later becomes part of a file name, so an id containing '/', '\\' or a NUL
                // character is refused before any file is written.
                if (!isPlainQuotaId(quotaId)) throw new IllegalArgumentException("Bad quota id in quota file for project " + projectId);
                mdQuota.setQuotaId(quotaId);
                String value = getAttribute(node, "show_quota");
                mdQuota.setShowQuota(value == null ? null : Boolean.valueOf(value));
                value = getAttribute(node, "filtered");
                mdQuota.setFiltered(value == null ? null : Boolean.valueOf(value));
    
                Node defsNodes[] = getChildsForName(node, "DEFS");
                // Exactly one DEFS element is required per QUOTA; zero or two both fail.
                if (defsNodes.length != 1) throw new IllegalArgumentException("Error in quota file for project " + projectId + " quotaId:" + mdQuota.getQuotaId());
                Node defNodes[] = getChildsForName(defsNodes[0], "DEF");
                
    
                for(Node def : defNodes) {
                    String id = getAttribute(def, "ans_id");
                    // ans_id holds answer ids separated by ';', e.g. "3;7" gives {"3", "7"}.
                    String[] answerId = Utils.extractValues(id, ";").toArray(new String[]{});
                    // filter, target and completed must be present here; a non-numeric target or
                    // completed throws NumberFormatException.
                    char filter = getAttribute(def, "filter").charAt(0);
                    
                    int target = Integer.parseInt(getAttribute(def, "target"));
                    int completed = Integer.parseInt(getAttribute(def, "completed"));
                    
                    // Only target and completed come from the server; interrupted, progress and
                    // appointment are left to MDQuotaCell's defaults.
                    MDQuotaCell qc = new MDQuotaCell(answerId, filter, target, "");
                    qc.setCompleted(completed);
                    
                    mdQuota.addCell(qc);
                }
                ret.add(mdQuota);
    	    }
	    } catch (Throwable e) {
	        DebugMessage.println("All time:" + (SystemClock.currentTimeMillis()-time));
	        throw e;
	    }
	    DebugMessage.println("All time:" + (SystemClock.currentTimeMillis()-time));
	    return ret.toArray(new MDQuota[]{});
	}

	/**
	 * Merges quota into its file and writes the file only when at least one value was added,
	 * changed or removed. With isSynchro true the existing file is not parsed and a fresh document
	 * is built, so the written file holds exactly the values in quota and none of the old DEF
	 * elements survive.
	 */
	public void updateQuota(MDQuota quota, boolean isSynchro) throws Exception {
	    
	    long timeAll = SystemClock.currentTimeMillis();
	    long timeRead = SystemClock.currentTimeMillis();
	    long timeUpdate = 0;
	    long timeWrite = 0;
	    
	    InputStream is = null;
	    
	    String quotaFile = "quota_" + quota.getQuotaId() + ".xmls";
	    try {
	        try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	        DocumentBuilder builder = dbf.newDocumentBuilder();

	            // fc stays in scope for the write step further down, which goes through the same
	            // FileContent.
	            FileContent fc = new FileContent(ca, projectId);
	            is = fc.getFileInputStream(null, quotaFile);
	            if (is == null) {
	                quotaFile = "quota_" + quota.getQuotaId() + ".xml";
	                is = fc.getFileInputStream(null, quotaFile);
	            }

    	        DebugMessage.println("start updateQuota file:" + quotaFile + " exists:" + (is != null) + " title:"+quota.getTitle() + " #" + quota.getQuotaId()+ " isSynchro:" + isSynchro, 9);    	    
    	        Document doc;

                // A new empty document also covers a missing file, which then leads to the QUOTA
                // element being created below.
                if (isSynchro || is == null) {
                    doc = builder.newDocument();
                } else {            
                    DebugMessage.println("read updateQuota file:" + quotaFile, 9);
                    if (quotaFile.endsWith(".xmls")) {
                        is = new ArchiveCryptInputStream("CHANGE_ME_FILE_PASSWORD", is);
                    }
        	        doc = builder.parse(new InputSource(is));
                }
    	    	    	        
            	// timeRead now holds the time spent opening and parsing, not a start time.
            	timeRead = SystemClock.currentTimeMillis() - timeRead;
            	
            	timeUpdate = SystemClock.currentTimeMillis();
            	
            	boolean isChanged = false;
            	
            	Node[] cellNodes = null;
        	    Node qNode = doc.getFirstChild();
        	    // An empty document gets a QUOTA root carrying the quota id; this sets isChanged,
        	    // so a new or synchro document is always written.
        	    if (qNode == null) {
        	        if (isTest) DebugMessage.println("Add QUOTA NODE");
        	        qNode = doc.createElement("QUOTA");
        	        setAttribute(qNode, "id", quota.getQuotaId());
        	        doc.appendChild(qNode);
        	        isChanged = true;
    	        } else 
        	        cellNodes = getChildsForName(qNode, "DEF");
        	    
        	    // A null showQuota removes the attribute rather than writing "null".
        	    isChanged |= updateAttributeValue(qNode, "show_quota", quota.getShowQuota() == null ? null : String.valueOf(quota.getShowQuota()));
        	    isChanged |= updateAttributeValue(qNode, "filtered", quota.getFiltered() == null ? null : String.valueOf(quota.getFiltered()));
    	    
        	    if (isTest) DebugMessage.println("CellNodes:" + (cellNodes == null ? null : cellNodes.length));
        	    for(int i = 0;i<quota.getCellsCount();i++) {
        	        MDQuotaCell qCell = quota.getCell(i);
                    // When the QUOTA node was just created, cellNodes is null and every cell takes
                    // the "add" branch.
                    Node cNode = cellNodes == null ? null : getCellNode(cellNodes, qCell.getAnswerIdsAsStr());
                	if (cNode == null) {
                	    if (isTest) DebugMessage.println("Add DEF NODE");
                	    // New DEF elements receive all seven attributes, unlike the server format,
                	    // which carries only four.
                	    cNode = doc.createElement("DEF");
                        setAttribute(cNode, "ans_id", qCell.getAnswerIdsAsStr());
                        setAttribute(cNode, "filter", String.valueOf(qCell.getFilter()));
                        setAttribute(cNode, "target", String.valueOf(qCell.getTarget()));
                        setAttribute(cNode, "completed", String.valueOf(qCell.getCompleted()));
                        setAttribute(cNode, "interrupted", String.valueOf(qCell.getInterrupted()));
                        setAttribute(cNode, "progress", String.valueOf(qCell.getProgress()));
                        setAttribute(cNode, "appointment", String.valueOf(qCell.getAppointment()));
                        
                        qNode.appendChild(cNode);
            	        isChanged = true;
                	} else {
                	    // Changes are tracked per cell so that only cells that really changed are
                	    // traced before folding into isChanged.
                	    boolean isCellChanged = false;
            	        isCellChanged |= updateAttributeValue(cNode, "filter", String.valueOf(qCell.getFilter()));
                	    isCellChanged |= updateAttributeValue(cNode, "target", String.valueOf(qCell.getTarget()));
                	    isCellChanged |= updateAttributeValue(cNode, "completed", String.valueOf(qCell.getCompleted()));
                	    isCellChanged |= updateAttributeValue(cNode, "interrupted", String.valueOf(qCell.getInterrupted()));
                	    isCellChanged |= updateAttributeValue(cNode, "progress", String.valueOf(qCell.getProgress()));
                	    isCellChanged |= updateAttributeValue(cNode, "appointment", String.valueOf(qCell.getAppointment()));
                	    
                	    if (isTest && isCellChanged == true)  DebugMessage.println("quotaId:"+ quota.getQuotaId() + "; ans:" + qCell.getAnswerIdsAsStr());
                	    
                    	isChanged |= isCellChanged;
                	}
        	    }
        	    
        	    timeUpdate = SystemClock.currentTimeMillis() - timeUpdate;
    	    
        	    // When nothing changed, the file is not rewritten, which avoids a needless
        	    // re-encryption.
        	    if (isChanged) {
                	timeWrite = SystemClock.currentTimeMillis();
                	
                	// always write the encrypted variant
                	if (!quotaFile.endsWith(".xmls")) {
                	    quotaFile = "quota_" + quota.getQuotaId() + ".xmls";
                	}
                	
                	DebugMessage.println("write updateQuota file:" + quotaFile, 9);
                	OutputStream os = null;
                	try {
                	    os = fc.getFileOutputStream(null, quotaFile);
                	    if (quotaFile.endsWith(".xmls")) {
                            os = new ArchiveCryptOutputStream("CHANGE_ME_FILE_PASSWORD", os);
                	    }
                        write(doc, os);
                	} finally {
                	    if (os != null) {
                    	    try {
                    	        os.close();
                    	    } catch (Exception e) {
                    	        //ignore
                    	    }
                	    }
                	}
                	timeWrite = SystemClock.currentTimeMillis() - timeWrite;
        	    }
        	    DebugMessage.println("end updateQuota file:" + quotaFile, 9);
	        } catch (Exception e) {
	            Utils.writeFileToLog(ca, projectId, null, quotaFile);
	            throw e;	            
	        }
	    }
	    finally {
	        // The input is closed only here, after any write, so a file read and written under the
	        // same name is still open while it is being rewritten.
	        if (is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    //ignore
                }
	        }
    	timeAll = SystemClock.currentTimeMillis() - timeAll;

	        if (isTest) DebugMessage.println("All time:" + timeAll + ",read:" + timeRead + ",update:" + timeUpdate + ",write:" + timeWrite);
	    }
	}

	
    /**
     * Example: "12" passes, "a/b" and "..\\x" fail, and null fails.
     */
    private static boolean isPlainQuotaId(String quotaId) {
        return quotaId != null
                && quotaId.indexOf('/') == -1
                && quotaId.indexOf('\\') == -1
                && quotaId.indexOf('\0') == -1;
    }

    /**
     * Returns the first DEF whose ans_id equals the key exactly, or null; for duplicates, later
     * ones are never reached.
     */
    private Node getCellNode(Node[] cellNodes, String answerIdsAsStr) {
        for(Node cell : cellNodes) {
            if (answerIdsAsStr.equals(getAttribute(cell, "ans_id"))) return cell;
        }
        return null;
    }

    /**
     * Sets, changes or removes one attribute and reports whether the node changed. Example: target
     * "10" with value "12" is overwritten and returns true; value "10" returns false; value null
     * removes an existing attribute and returns true, but returns false when the attribute is
     * absent.
     */
    private boolean updateAttributeValue(Node node, String name, String value) {
        boolean isChanged = false;
	    Node attr = node.getAttributes().getNamedItem(name);
	    if (attr != null) {
            String old = attr.getNodeValue();
            if (value == null) {
                node.getAttributes().removeNamedItem(name);
                isChanged = true;
                DebugMessage.println("Quota atrribute removed " + name + ":" + old + " -> " + value);
            } else if (!value.equals(old)) {
                attr.setNodeValue(value);
                isChanged = true;
                DebugMessage.println("Quota atrribute changed " + name + ":" + old + " -> " + value);
            }
	    } else {
	        if (value != null) {
	            isChanged = true;
	            setAttribute(node, name, value);
	            DebugMessage.println("Quota atrribute added " + name + ":" + value);
	        }
	    }
	    return isChanged;
    }


    /**
     * Downloads the project's quota XML and returns it parsed, or null when the server reports
     * that the project has no quota. Every exit reports a result for itemId through the listener;
     * exceptions are flagged as failed and rethrown after the connection is released.
     */
    public Document synchroQuota(Synchro synchro) throws RemoteConnectException, SynchroCancelException, Exception {
        
        // Checks for cancellation before any status item is created.
        if (synchro.sl.isCancel()) throw new SynchroCancelException();
        
        HttpURLConnection httpConn = null;
        InputStream is = null;
        ByteArrayOutputStream os = null;
        ByteArrayInputStream is1 = null;
        String itemId = Utils.genUID(ca);
        synchro.sl.setStatus(ca.getString(R.string.synchro_loadingQuota) + "...", itemId);
        try {
            // The random nc parameter makes each query string different, so a cache cannot answer
            // with an earlier reply.
            URL url = new URL("http" + (ca.isSecureConn() ? "s" : "") + "://" + ca.getServer() + "/mobi/synchro_quota.xml" + "?" + "projectId=" + projectId +"&"+ EncryptAuth.urlEncodedAuth(ca.getUsername(), ca.getPassword())+"&nc="+Math.random());
            // the query carries the credentials, so it is not logged
            DebugMessage.println("url:" + url.getProtocol() + "://" + url.getAuthority() + url.getPath());
            httpConn = synchro.prepareAndConnect(url);
            if (synchro.sl.isCancel()) throw new SynchroCancelException();
            os = new ByteArrayOutputStream();
            is = httpConn.getInputStream();
            int len;
            byte[] buff = new byte[1024];  
            // getContentLength returns -1 when the server sends no length, and that value is
            // passed on to the progress display as the total.
            int size = httpConn.getContentLength();
            int downSize=0;
            // The whole body is buffered in memory before parsing, and cancellation is checked
            // once per block of up to 1024 bytes.
            while ((len=is.read(buff))>0) {
                if (synchro.sl.isCancel()) throw new SynchroCancelException();
                os.write(buff, 0, len);
                downSize = downSize + len;
                synchro.sl.incUploadSize(len);
                synchro.sl.setDownloadProgress(downSize, size);
            }
            is1 = new ByteArrayInputStream(os.toByteArray());
            Document doc = synchro.parseResponse(is1, "synchro_quota.xml");
            // An HTML page whose text contains either of the two "not defined" messages counts as
            // "no quota", not as an error, and gives null.
            if (doc.getChildNodes().getLength() == 1
                    && doc.getFirstChild().getNodeName().equalsIgnoreCase("html")
                    && (   doc.getFirstChild().getTextContent().indexOf("Quota not defined") != -1
                       || doc.getFirstChild().getTextContent().indexOf("Kwoty nie zostały zdefiniowane") != -1)) {
                synchro.sl.setProgressFinished();
                synchro.sl.addResult(ca.getString(R.string.synchro_loadingQuota), itemId, false);
                return null;
            }
            XmlException error = synchro.getXmlException(doc);
            if (error != null) {
                DebugMessage.println(error.code + ":" + error.message);
                
                // The NoQuotaDefException code is treated the same way as the HTML "not defined"
                // page.
                if ("NoQuotaDefException".equalsIgnoreCase(error.code)) {
                    synchro.sl.setProgressFinished();
                    synchro.sl.addResult(ca.getString(R.string.synchro_loadingQuota), itemId, false);
                    return null; // quota nie jest w danej ankiecie
                }
                
                // Other server errors are raised with the message when there is one, otherwise
                // with the code.
                if (error.message != null) throw new ClientMessageException(error.message);
                else {
                    throw new ClientMessageException(error.code);
                }
            }
            synchro.sl.setProgressFinished();
            synchro.sl.addResult(ca.getString(R.string.synchro_loadingQuota), itemId, false);
            return doc;
        } catch (Exception e) {
            // Covers the two ClientMessageExceptions and cancellation as well, so each of them is
            // reported as a failed result.
            synchro.sl.addResult(ca.getString(R.string.synchro_loadingQuota), itemId, true);
            throw e;
        } finally {
            if (is != null) {
                try { 
                    is.close();
                } catch (IOException e2) {
                    // nothing
                }
            }
            if (os != null) {
                try { 
                    os.close();
                } catch (IOException e2) {
                    // nothing
                }
            }
            if (is1 != null) {
                try { 
                    is1.close();
                } catch (IOException e2) {
                    // nothing
                }
            }
            // Runs after the streams are closed, whether the method returned or threw.
            if (httpConn != null) httpConn.disconnect();
        }
    }

    /**
     * Applies a document returned by synchroQuota; it must not be null, since parseQuotas reads
     * it. Each quota is written in synchro mode, so the local files are rebuilt from the server
     * values.
     */
    public void updatingQuota(SynchroListener sl, Document doc) throws Exception {
        String itemId = Utils.genUID(ca);
        sl.setSmallStatus(ca.getString(R.string.synchro_updateQuota) + "...", itemId);
        try {
            // Parsing finishes before any file is written, so a malformed document leaves every
            // file untouched.
            MDQuota[] mdQuotas = parseQuotas(doc);
            
            int len = mdQuotas.length;
            for(int q = 0;q<len;q++) {
                // Progress is reported before each quota, and the final call marks all of them
                // done.
                sl.setProgress(q, len);
                
                // A failure partway leaves earlier quota files already rewritten and later ones
                // unchanged.
                updateQuota(mdQuotas[q], true);
            }
            // Also reports complete progress when the document holds no QUOTA elements and len is
            // 0.
            sl.setProgress(len, len);
            sl.addResult(ca.getString(R.string.synchro_updateQuota), itemId, false);
        } catch (Exception e){
            // The failure is logged and reported under the same itemId as the status, then
            // rethrown to the caller.
            sl.addResult(ca.getString(R.string.synchro_updateQuota), itemId, true);
            DebugMessage.println(e);
            throw e;
        }
    }
}
