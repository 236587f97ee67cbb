/*
 * Keeps interview answers in memory, keyed by question or screen id plus a sub id, and reads or
 * writes them as a tab-separated data file. A screen is stored as one "#screen" entry holding the
 * contact number plus one "#name" entry per content value. move2Temp parks entries in a side
 * table, so get with fromTemp or getSetScreen can bring them back when a screen is revisited.
 * readAll clears the store before parsing. saveAll with finalWrite drops working-only keys and
 * appends referenced and recorded files as binary blocks, deleting them once copied.
 */
package ims.mobile.store;

import android.widget.Toast;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;
import ims.mobile.common.SystemClock;
import ims.mobile.common.Utils;
import ims.mobile.common.archive.ArchiveCryptInputStream;
import ims.mobile.common.archive.ArchiveCryptOutputStream;
import ims.mobile.ctrls.AbstractItem;
import ims.mobile.ctrls.AbstractQuest;
import ims.mobile.files.FileContent;
import ims.mobile.lib.R;
import ims.mobile.main.InterviewView;
import ims.mobile.quest.MDSubQuest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class AnswersStorage {
	/**
	 * Insertion order is kept, so saveAll writes keys in the order they were first stored; putting
	 * an existing key again keeps its place.
	 */
	private LinkedHashMap<MDStoreKey, MDSetAnswer[]> answers = new LinkedHashMap<MDStoreKey, MDSetAnswer[]>();
	/**
	 * Holds entries taken out of answers by move2Temp; saveAll never writes this table.
	 */
	private Hashtable<MDStoreKey, MDSetAnswer[]> answersTemp = new Hashtable<MDStoreKey, MDSetAnswer[]>();
	/**
	 * Copy buffer of 512 KiB shared by writeBinary and writeRecordFiles.
	 */
	private byte[] buffer = new byte[512 * 1024];
	/**
	 * Contact number given to the next stored screen; clear resets it to 1 and readAll sets it to
	 * one above the highest "#screen" response read.
	 */
	private int contact = 1;

	public int getContact() {
		return contact;
	}

	/**
	 * Content entries are moved only when the screen's "#screen" entry exists, while the item
	 * questions are always processed. A question with no current answer also loses any stale temp
	 * copy, so a later fromTemp lookup cannot restore an answer that was cleared.
	 */
	public void move2Temp(MDSetScreen ss, AbstractItem items[]) {
		DebugMessage.println("move2Temp screen:" + ss.screenId);

		MDStoreKey key = new MDStoreKey(ss.screenId, "#screen");
		if (answers.containsKey(key)) {
			DebugMessage.println("move screen to temp answers: " + key.toString());
			MDSetAnswer val[] = answers.remove(key);
			answersTemp.put(key, val);

			for (String ikey : ss.content.keySet()) {
				key = new MDStoreKey(ss.screenId, "#" + ikey);
				val = answers.remove(key);
				if (val == null) {
					DebugMessage.println("No value in answers for SetScreen content key '" + key + "'", 2);
					continue;
				}

				answersTemp.put(key, val);
			}
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof AbstractQuest) {
				AbstractQuest quest = (AbstractQuest) items[i];
				// Questions with sub-questions are stored once per sub id; plain ones under a null
				// sub id.
				if (quest.getQuestion().getSubsCount() > 0) {
					for (MDSubQuest sub : quest.getQuestion().getSubQuest()) {
						key = new MDStoreKey(quest.getQuestion().getQuestId(), sub.getId());
						MDSetAnswer val[] = answers.remove(key);
						if (val == null)
							answersTemp.remove(key);
						else
							answersTemp.put(key, val);
					}
				} else {
					key = new MDStoreKey(quest.getQuestion().getQuestId(), null);
					MDSetAnswer val[] = answers.remove(key);
					if (val == null)
						answersTemp.remove(key);
					else
						answersTemp.put(key, val);
				}
			}
		}
	}

	public Iterator<MDStoreKey> getStoreKeys() {
		return answers.keySet().iterator();
	}

	/**
	 * Gathers the answers of every key with this interaction id across all sub ids, in store
	 * order, skipping "#record" entries; no match gives an empty array.
	 */
	public MDSetAnswer[] get(String questId) {
		Vector<MDSetAnswer> ret = new Vector<MDSetAnswer>();
		Iterator<MDStoreKey> en = answers.keySet().iterator();
		while (en.hasNext()) {
			MDStoreKey key = en.next();
			if (key.sqId != null && key.sqId.equals("#record"))
				continue;
			if (key.iteractionId.equals(questId)) {
				final MDSetAnswer val[] = answers.get(key);
				for (int v = 0; v < val.length; v++) {
					ret.addElement(val[v]);
				}
			}
		}
		final MDSetAnswer temp[] = new MDSetAnswer[ret.size()];
		ret.copyInto(temp);
		return temp;
	}

	/**
	 * With fromTemp, a temp hit is also put back into answers, so it is saved again; the entry
	 * itself stays in answersTemp.
	 */
	public MDSetAnswer[] get(MDStoreKey sk, boolean fromTemp) {
		MDSetAnswer msa[] = answers.get(sk);
		if (msa == null && fromTemp) {
			msa = answersTemp.get(sk);
			if (msa != null) {
				DebugMessage.println("get quest " + sk + " from temp " + msa);
				set(sk, msa);
			}
		}
		return msa;
	}

	/**
	 * The live table is tried before the temp one; a failure while converting is logged and yields
	 * null.
	 */
	public MDSetScreen getSetScreen(String screenId) {
		MDStoreKey key;
		try {
			key = new MDStoreKey(screenId, "#screen");
			MDSetAnswer[] sa = answers.get(key);
			if (sa != null && sa.length > 0 && sa[0] != null) {
				final MDSetScreen ss = new MDSetScreen(screenId);
				ss.time = sa[0].time;
				for (final MDStoreKey key1 : answers.keySet()) {
					// Every other key under the screen id is one content value: its first answer
					// is converted by its type code and the leading "#" is cut, so "#color"
					// becomes content key "color".
					if (key1.iteractionId.equals(screenId) && !key1.sqId.equals("#screen")) {
						final MDSetAnswer val = answers.get(key1)[0];
						Object obj = StoreUtil.strToObj(val.response, StoreUtil.getClass4Code(val.code));
						ss.content.put(key1.sqId.substring(1), obj);
					}
				}
				return ss;
			} else {
				sa = answersTemp.get(key);
				if (sa != null && sa.length > 0 && sa[0] != null) {
					final MDSetScreen ss = new MDSetScreen(screenId);
					ss.time = sa[0].time;
					for (final MDStoreKey key1 : answersTemp.keySet()) {
						if (key1.iteractionId.equals(screenId) && !key1.sqId.equals("#screen")) {
							final MDSetAnswer val = answersTemp.get(key1)[0];
							Object obj = StoreUtil.strToObj(val.response, StoreUtil.getClass4Code(val.code));
							ss.content.put(key1.sqId.substring(1), obj);
						}
					}
					return ss;
				}
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		}
		return null;
	}

	/**
	 * "#screen" stores the current contact number with no code; latency is whole seconds since the
	 * screen's time, e.g. 4500 ms gives 4. Content values whose class StoreUtil cannot encode are
	 * logged and skipped.
	 */
	public void set(MDSetScreen ss) {
		// Init answer set#screen
		final MDSetAnswer sa = new MDSetAnswer(null, String.valueOf(getContact()));
		sa.time = ss.time;
		sa.latency = (int) ((SystemClock.currentTimeMillis() - ss.time) / 1000);
		set(new MDStoreKey(ss.screenId, "#screen"), new MDSetAnswer[]{sa});

		for (final String key : ss.content.keySet()) {
			final Object val = ss.content.get(key);
			if (StoreUtil.getCode4Class(val) == null) {
				DebugMessage.println("Class " + val.getClass().getName() + " not implemented in storage for key: " + key, 2);
				continue;
			}
			final MDSetAnswer sa1 = new MDSetAnswer(StoreUtil.getCode4Class(val), StoreUtil.objToStr(val));
			sa1.time = ss.time;
			sa1.latency = sa.latency;
			set(new MDStoreKey(ss.screenId, "#" + key), new MDSetAnswer[]{sa1});
		}
	}

	/**
	 * A null array removes the key; otherwise the array replaces whatever was stored under it.
	 */
	public void set(MDStoreKey sk, MDSetAnswer[] isa) {
		if (isa != null) {
			for (int i = 0; i < isa.length; i++)
				DebugMessage.println(sk + " " + isa[i], 1);

			answers.put(sk, isa);
		} else {
			DebugMessage.println(sk + " clean", 1);
			answers.remove(sk);
		}
	}

	/**
	 * Record paths use sub id "#record", which get(String) skips and checkRecordFiles checks; a
	 * null path stores nothing.
	 */
	public void setRecordFile(String questId, String recFilePath) {
		if (recFilePath != null) {
			answers.put((new MDStoreKey(questId, "#record")), new MDSetAnswer[]{new MDSetAnswer(null, recFilePath)});
		}
	}

	/**
	 * Returns false at the first "#record" path that does not exist; any error is logged and the
	 * result is true.
	 */
	public boolean checkRecordFiles() {
		try {
			for (Iterator<MDStoreKey> it = getStoreKeys(); it.hasNext();) {
				final MDStoreKey key = it.next();
				if (key.sqId != null && key.sqId.equals("#record")) {
					final MDSetAnswer ans[] = get(key, false);
					File file = new File(ans[0].response);
					DebugMessage.println("Record file " + ans[0].response + " exists:" + file.exists());
					if (!file.exists())
						return false;
				}
			}

			return true;

		} catch (Throwable e) {
			DebugMessage.println(e);
		}
		return true;
	}


	/**
	 * The temp table is emptied too, so nothing can be restored afterwards.
	 */
	public void clear() {
		answers.clear();
		answersTemp.clear();
		contact = 1;
	}

	/**
	 * Each "file:/" response is resolved against filesDir with the prefix removed; files that
	 * cannot be deleted now are marked for deletion on exit. Answers stay in the store, and errors
	 * are only logged.
	 */
	public void cleanFiles(File filesDir) {
		try {
			Iterator<MDStoreKey> en = answers.keySet().iterator();
			while (en.hasNext()) {
				MDStoreKey key = en.next();
				MDSetAnswer val[] = answers.get(key);
				for (int v = 0; v < val.length; v++) if (val[v].response != null && val[v].response.startsWith("file:/")) {
                    final File file = new File(filesDir, val[v].response.substring("file:/".length()));
                    DebugMessage.println("delete: " + file.getPath(), 1);
                    if (file.exists() && !file.delete())
                        file.deleteOnExit();
                }
			}
		} catch (Exception e) {
			DebugMessage.println(e);
		}
	}

	/**
	 * Reads bytes up to a carriage return or the end of the stream and decodes them as UTF-8; line
	 * feeds are dropped, so "\r\n" ends a line. Only the first 4095 bytes of a line are kept. An
	 * empty line returns null just like the end of the stream, which ends readAll's loop.
	 */
	private String readLine(BufferedInputStream bis) throws IOException {
		byte buffer[] = new byte[1024 * 4];
		int pos = 0;
		int b;
		boolean ignore_end_of_line = false;
		while (true) {
			b = bis.read();
			if (b == -1 || (ignore_end_of_line == false && b == '\r'))
				return (pos == 0 ? null : new String(buffer, 0, pos, "UTF8"));
			if (b != '\n') {
				if (pos + 1 < buffer.length)
					buffer[pos++] = (byte) b;
			}
		} // while
	}

	/**
	 * A ".dats" name is read through the decrypting stream. Lines that do not match are skipped,
	 * and a key met several times gets all its answers appended in file order.
	 */
	public void readAll(InterviewView iv, String dirs, String fileName) throws Exception {
		String iteractionId;
		String subId;
		long time;
		int latency;
		MDSetAnswer isa;

		DebugMessage.println("dat:" + dirs + "/" + fileName, 1);
		clear();

		InputStream is = null;
		try {
			is = new FileContent(iv.getProjectActivity()).getFileInputStream(dirs, fileName);
			if (fileName.endsWith(".dats"))
				is = new ArchiveCryptInputStream("P@ss4M0BId@tFILE", is);

			BufferedInputStream bis = new BufferedInputStream(is);
			String str;
			// Groups: id, optional sub id (32 hex digits or "#word"), time, latency, optional
			// code, response. An empty optional field leaves two tabs, e.g.
			// "q1\t\t1000\t3\t2\tyes" gives sub id null, code 2, response "yes".
			final RE re = new RE("^([0-9a-z_]+)\\s([0-9a-f]{32,32}|#\\w+)?\\s([0-9]+)\\s([0-9]+)\\s([0-9]+)?\\s(.+)", RE.MATCH_CASEINDEPENDENT);
			while ((str = readLine(bis)) != null) {
				if (re.match(str)) {
					iteractionId = re.getParen(1);
					subId = re.getParen(2);
					time = Utils.StrToLong(re.getParen(3));
					latency = Utils.StrToInt(re.getParen(4));

					isa = new MDSetAnswer();
					isa.code = (re.getParen(5) == null ? null : Integer.valueOf(re.getParen(5)));
					// The response is cut from the raw line at group 6's start, then its escaped
					// line feeds are restored.
					isa.response = unCleanResponse(str.substring(re.getParenStart(6)));
					isa.time = time;
					isa.latency = latency;

					DebugMessage.println("iteractionId " + iteractionId + " subId " + subId + " " +
						isa.code + " " + isa.response + " " + isa.time + " " + isa.latency, 1);

					MDStoreKey key = new MDStoreKey(iteractionId, subId);
					List<MDSetAnswer> list = null;
					if (answers.containsKey(key))
						list = new ArrayList<MDSetAnswer>(Arrays.asList(answers.get(key)));
					else
						list = new ArrayList<MDSetAnswer>();

					list.add(isa);
					set(key, list.toArray(new MDSetAnswer[] {}));

					// Keeps the highest contact number found in "#screen" entries; after the loop
					// it is raised by one, e.g. a highest of 3 leaves contact at 4.
					if (subId != null && subId.equalsIgnoreCase("#screen") && contact < Utils.StrToInt(isa.response))
						contact = Utils.StrToInt(isa.response);
				}
			}
		} catch (Exception e) {
			DebugMessage.println(e);
			throw e;
		} finally {
			if (is != null) is.close();
		}

		contact++;
	}

	/**
	 * Output is encrypted unless the activity is in preview mode. A failure shows a toast and is
	 * rethrown; the stream is closed either way.
	 */
	public void saveAll(InterviewView iv, String dirs, String fileName, boolean finalWrite) throws Exception {
		final File filesDir = iv.getProjectActivity().getLocalFilesDir();
		DebugMessage.println("dat:" + dirs + "/" + fileName + " files:" + filesDir.getPath(), 1);
		OutputStream out = null;
		try {
			final FileContent fc = new FileContent(iv.getProjectActivity());
			out = fc.getFileOutputStream(dirs, fileName);
			if (!iv.getProjectActivity().isPreviewMode())
				out = new ArchiveCryptOutputStream("P@ss4M0BId@tFILE", out);
			Iterator<MDStoreKey> en = answers.keySet().iterator();
			while (en.hasNext()) {
				MDStoreKey key = en.next();
				MDSetAnswer val[] = answers.get(key);
				for (int v = 0; v < val.length; v++) {
					// On the final write, working keys (#var_, #ca_, #oa_, #os_ prefixes,
					// #order_screen, #order_elem, #ask) are left out of the file.
					if (finalWrite && key.sqId != null && (key.sqId.startsWith("#var_") ||
						key.sqId.startsWith("#ca_") || key.sqId.startsWith("#oa_") || key.sqId.startsWith("#os_") ||
						key.sqId.equals("#order_screen") || key.sqId.equals("#order_elem") || key.sqId.equals("#ask"))) continue;
					// A null sub id or code becomes an empty field, which matches the optional
					// groups readAll parses.
					out.write((key.iteractionId + "\t" +
						(key.sqId == null ? "" : key.sqId) + "\t" +
						val[v].time + "\t" + val[v].latency + "\t" +
						(val[v].code == null ? "" : String.valueOf(val[v].code)) + "\t" +
						cleanResponse(val[v].response) + "\r\n").getBytes());
					// The file's binary block follows right after the line that references it.
					if (finalWrite && val[v].response != null && val[v].response.startsWith("file:/")) {
						writeBinary(filesDir, key, val[v], out);
					}
				}
			}
			if (finalWrite) {
				// Recordings for the current address come last, after all answer lines.
				writeRecordFiles(filesDir, iv.getAddress().addressId, out);
			}
		} catch (Exception e) {
			Toast.makeText(iv.getProjectActivity(), iv.getProjectActivity().getString(R.string.main_noWrite, dirs + "/" + fileName), Toast.LENGTH_LONG).show();
			throw e;
		} finally {
			if (out != null) out.close();
		}
	}

	/**
	 * Turns each line feed into the two characters backslash and n, so a multi-line response stays
	 * on one line.
	 */
	private String cleanResponse(String resp) {
		return Utils.replace(resp, "\n", "\\n");
	}

	private String unCleanResponse(String resp) {
		return Utils.replace(resp, "\\n", "\n");
	}

	/**
	 * Appends each file in filesDir whose name ends with the address id plus ".mp4" as a block
	 * giving its size and name, then deletes it; an error becomes unchecked and aborts the save.
	 */
	private void writeRecordFiles(File filesDir, final String addressId, OutputStream os) {
		final File recs[] = filesDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.endsWith(addressId + ".mp4");
			}
		});
		if (recs != null) {
			for (int i = 0; i < recs.length; i++) {
				DebugMessage.println("rec fileName " + recs[i].getPath(), 1);

				try {
					if (recs[i].exists()) {
						InputStream is = null;
						try {
							is = new FileInputStream(recs[i]);
							os.write(("binary/file BEGIN; size=" + recs[i].length() +
									"; fileName=" + recs[i].getName() + "\r\n").getBytes());
							Utils.copy(is, os, buffer);
							os.write(("binary/file END\r\n").getBytes());
						} finally {
							if (is != null) is.close();
						}
						if (!recs[i].delete()) recs[i].deleteOnExit();
					}
				} catch (Exception e) {
					DebugMessage.println(e);
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Same block format as recordings but headed with the question id; a missing file writes
	 * nothing.
	 */
	private void writeBinary(File filesDir, MDStoreKey msk, MDSetAnswer msa, OutputStream os) {
		final File data = new File(filesDir, msa.response.substring("file:/".length()));
		DebugMessage.println("fileName " + data.getPath(), 1);

		try {
			if (data.exists()) {
				InputStream is = null;
				try {
					is = new FileInputStream(data);
					os.write(("binary/file BEGIN; size=" + data.length() +
							"; quest=" + msk.iteractionId + "\r\n").getBytes());
					Utils.copy(is, os, buffer);
					os.write(("binary/file END\r\n").getBytes());
				} finally {
					if (is != null) is.close();
				}
				if (!data.delete()) data.deleteOnExit();
			}
		} catch (Exception e) {
			DebugMessage.println(e);
			throw new RuntimeException(e);
		}

	}
}
