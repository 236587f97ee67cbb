/*
 * Downloads the list of projects available to the user from the server and turns it into
 * ProjectInfo objects. getProjects builds the request URL from the activity's server, security
 * flag and encoded credentials, connects through Synchro, parses the response and hands the
 * document to readProjects. readProjects applies an optional debug override and converts each
 * project element and its attributes. It then calls saveUserInfo, which stores the same document
 * stripped of its project elements. Cancellation is checked before connecting and again before
 * parsing.
 */
package ims.mobile.mgmt.synchro;

import ims.mobile.R;
import ims.mobile.common.DebugMessage;
import ims.mobile.common.XMLDocument;
import ims.mobile.encrypt.EncryptAuth;
import ims.mobile.files.FileContent;
import ims.mobile.mgmt.main.MgmtActivity;
import ims.mobile.synchro.ClientMessageException;
import ims.mobile.synchro.RemoteConnectException;
import ims.mobile.synchro.Synchro;
import ims.mobile.synchro.SynchroCancelException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectsXml extends XMLDocument {
	private MgmtActivity activity;
	
	public ProjectsXml(MgmtActivity activity){
		super();
		this.activity=activity;
	}

	public MgmtActivity getProjectActivity() {
		return activity;
	}
	
	private ProjectInfo[] readProjects(Document parser) throws ClientMessageException{
		ArrayList<ProjectInfo> ret=new ArrayList<ProjectInfo>();
		
		try{
			XPath xpath=XPathFactory.newInstance().newXPath();
			try{
				// An empty or absent force_debug element leaves the debug setting untouched; any
				// other value sets debug to whether it equals true, ignoring case.
				String forceDebug=(String)xpath.evaluate("projects/force_debug",parser,XPathConstants.STRING);
				DebugMessage.println("forceDebug:"+forceDebug);
				if(!(forceDebug==null|| forceDebug.equals("")))
					getProjectActivity().setDebug(forceDebug.equalsIgnoreCase("true"));
			}catch(Exception e){
				DebugMessage.println(e);
			}
			NodeList nodes=(NodeList)xpath.evaluate("/projects/project",parser,XPathConstants.NODESET);
			for(int i=0;i<nodes.getLength();i++){
				Node node=nodes.item(i);
				//read project info
				ProjectInfo psi=new ProjectInfo();
				psi.title=(String)xpath.evaluate("title",node,XPathConstants.STRING);
				// id and version fill fixed fields, and other attributes are typed by their text
				// in this order: true or false gives Boolean, digits with a decimal point give
				// Float (e.g. -1.5), plain digits give Integer, or Long when too large (e.g.
				// 3000000000), and anything else gives String.
				for(int ai=0;ai<node.getAttributes().getLength();ai++){
					Node attr=node.getAttributes().item(ai);
					String name=attr.getNodeName();
					String value=attr.getNodeValue();
					DebugMessage.println(attr.getNodeName()+":"+value);
					{
						try{
							if(name.equalsIgnoreCase("id")){
								psi.projectId=value;
							}else if(name.equalsIgnoreCase("version")){
								psi.projectVersion=Double.parseDouble(value);
							}else if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
								psi.props.put(name,Boolean.valueOf(value));
							}else if(value.matches("^\\-?\\d+\\.\\d+$")){//is float
								psi.props.put(name,Float.parseFloat(value));
							}else if(value.matches("^\\-?\\d+$")){//is integer
								try{
									psi.props.put(name,Integer.parseInt(value));
								}catch(NumberFormatException e){
									DebugMessage.println(e.getMessage(),2);
									psi.props.put(name,Long.parseLong(value));//out of integer
								}
							}else{
								psi.props.put(name,value);
							}
						}catch(Exception e){
							DebugMessage.println("Exception parsing project property "+name+":"+value,2);
							DebugMessage.println(e);
							psi.props.put(name,value);
						}
					}
				}
				ret.add(psi);
			}
			saveUserInfo(parser);
		}catch(Exception e){
			DebugMessage.println(e.getMessage(),2);
			throw new ClientMessageException(activity.getString(R.string.synchro_errorParsingProjects));
		}
		return ret.toArray(new ProjectInfo[0]);
	}
	
	public ProjectInfo[] getProjects(SynchroView view,Synchro synchro) throws IOException,RemoteConnectException,ClientMessageException,SynchroCancelException{
		if (synchro.sl.isCancel()) throw new SynchroCancelException();

		HttpURLConnection httpConn=null;
		InputStream is=null;
		
		try{
			//inicializacia stavu a priprava na pripojenie
			view.setProjectInfoText(activity.getString(R.string.synchro_projects),null);
			//nastavenie connection
			{
				// The nc parameter adds a random number so each request URL differs.
				URL url=new URL("http"+(activity.isSecureConn()?"s":"")+"://"+activity.getServer()+"/mobi/synchro_projects.xml?"+EncryptAuth.urlEncodedAuth(activity.getUsername(), activity.getPassword())+"&nc="+Math.random());
				// the query carries the credentials, so it is left out of the log
				DebugMessage.println(url.getProtocol()+"://"+url.getAuthority()+url.getPath(),1);
				
				httpConn=synchro.prepareAndConnect(url);
				is=httpConn.getInputStream();
			}
			
			if (synchro.sl.isCancel()) throw new SynchroCancelException();
			
			// Synchro parses the response and checks it for server errors before any project is
			// read.
			Document parser=synchro.parseResponseAndErrors(is,"synchro_projects.xml");
			view.setProgressFinished();
			
			return readProjects(parser);
		}finally{
	        if (is!=null) try{is.close();}catch (IOException ioe){}
	        if (httpConn!=null) httpConn.disconnect();
		}
	}
	
	private void saveUserInfo(Document parser){
		//remove project nodes and save the rest if a user node exists
		try{
			// The document's first child is taken as the projects root.
			Node root=parser.getFirstChild();
			Node[] user=getChildsForName(root, "user");
			if (user.length!=0){
				// Removing nodes changes the shared parsed document, so this must run after
				// readProjects has read every project, as it does.
				Node[] nodes=getChildsForName(root, "project");
				for(int i=0;i<nodes.length;i++){
					root.removeChild(nodes[i]);
				}
				
				OutputStream os=null;
				try{
					os=(new FileContent(activity, null)).getFileOutputStream(null, "projects.xml");
					write(parser, os);
				}finally{
					if (os!=null)
						try{os.close();}catch(Exception e){}
				}
			}else{
				DebugMessage.println("No user info in project.xml file",2);
				return;
			}
		}catch(Exception e){
			// A failure to save is only logged, and the project list is still returned to the
			// caller.
			DebugMessage.println(e);
		}
	}
}
