/*
 * Compiles a WHERE-style condition into a tree of parts and evaluates it against one row of cells
 * and a row position. The constructor checks the quotes, URL-encodes quoted literals, checks the
 * parenthesis totals, and then compile splits the text at &, | and parentheses into CondPart
 * leaves and nested ParenthesisPart groups. checkCondition runs that array through executePart,
 * where each CondPart resolves cell and position operands through reflected Part methods and
 * compares them. The and flag of each part records the operator written after it.
 */
package ims.mobile.csvdb;

import ims.mobile.common.DebugMessage;
import ims.mobile.common.RE;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

public class CSVCondtionParser {
	
	private String condition=null;
	private Part compiled[]=null;
	/**
	 * Highest cell number referenced anywhere in the tree; it is 0 when only literals and POS are
	 * used.
	 */
	private int maxCellId=0;
	/**
	 * StrAsFloat uses this to read a number from a cell; it takes an optional minus sign and
	 * either '.' or ',' as the decimal mark.
	 */
	private RE floatRE = new RE("-?\\d+([.,]\\d+)?");  // regular expresion for float
	
	public CSVCondtionParser(final String condition) throws CSVConditionException {
		checkString(condition);
		this.condition = condition;
		// Encoding must come before the parenthesis check and compile, so that a '(', '&' or '|'
		// inside a quoted literal becomes %xx and is not read as syntax.
		this.condition = encodeCondtion(this.condition);
		checkParenthesis(this.condition);
		this.compiled  = compile(this.condition);
		this.maxCellId = maxCellId(this.compiled);
	}
	
	
	public String getCondition() { return condition; }
	
	public int getMaxCellId() { return maxCellId; }
	
	public boolean checkCondition(final ArrayList<String> cells, final int position) { 
		return executePart(compiled,cells,position); 
	}
	
	/**
	 * Rebuilds the string with the content of each quoted literal URL-encoded, e.g. 'a & b'
	 * becomes 'a+%26+b'. Literals then hold only characters that the operand pattern in
	 * compileSingle accepts.
	 */
	private String encodeCondtion(final String str) {
		RE re = new RE("'([^']*)'");
		String ret = "";
		int pos=0;
		while (re.match(str,pos)) {
			String text = re.getParen(1);
			ret+=str.substring(pos,re.getParenStart(0))+"'"+URLEncoder.encode(text)+"'";
			pos=re.getParenEnd(0);
		}
		ret+=str.substring(pos);
		return ret;
	}
	
	/**
	 * Reverses encodeCondtion, for error messages and to restore literal text.
	 */
	private String decodeCondtion(final String str) {
		RE re = new RE("'([^']*)'");
		String ret = "";
		int pos=0;
		while (re.match(str,pos)) {
			String text = re.getParen(1);
			ret+=str.substring(pos,re.getParenStart(0))+"'"+URLDecoder.decode(text)+"'";
			pos=re.getParenEnd(0);
		}
		ret+=str.substring(pos);
		return ret;		
	}
	
	/**
	 * Compares only the totals of '(' and ')', not their order.
	 */
	private void checkParenthesis(final String str) throws CSVConditionException {
		int p = 0; // (p>0) ... right parenthesis requaired (p<0) ... left parenthesis requaired 
		for (int i=0; i<str.length(); i++) 
			if (str.charAt(i)=='(') {
				p++;
			} else if (str.charAt(i)==')') {
				p--;
			}
		if (p>0) 
			throw new CSVConditionException("Right parenthesis requaired in conditon '"+decodeCondtion(str)+"'");
		else if (p<0)
			throw new CSVConditionException("Left parenthesis requaired in conditon '"+decodeCondtion(str)+"'");
		return ;
	}
	
	private void checkString(final String str) throws CSVConditionException {
		boolean q = false; // inside a quoted string
		for (int i=0; i<str.length(); i++) 
			if (str.charAt(i)=='\'') {
				if (q) 
					q=false;
				else 
					q=true;
			} 
		if (q) throw new CSVConditionException("Unquoted string in condtion '"+str+"'");
		return;
	}
	
	/* Get the truth from Logic
	 * &  ... and (represented in condition as new object part)
	 * |  ... or
	 * () ... parenthesis
	 */
	private Part[] compile(final String cond) throws CSVConditionException {
		// The appended newline acts as a final operator, so the last comparison is handled like
		// one followed by |.
		final String str = cond+"\n";
		final RE re = new RE("[&|\\n(]"); // search this
		final RE empty = new RE("^\\s*$"); // empty string
		final Vector<Part> ret = new Vector<Part>();
		int pos = 0; 
		while (re.match(str,pos)) {
			String singleCondition = str.substring(pos,re.getParenStart(0));
			// Each comparison stores the operator that follows it: & sets and, while | and the
			// closing newline leave it false.
			if (re.getParen(0).equals("\n")) {
				if (empty.match(singleCondition)) throw new CSVConditionException("Invalid condition '"+decodeCondtion(cond)+"'");
				final CondPart part = compileSingle(singleCondition);
				part.and=false;
				ret.add(part);
			} else if (re.getParen(0).equals("|")) {
				if (empty.match(singleCondition)) throw new CSVConditionException("Single condition expected before operator | '"+decodeCondtion(cond)+"'");
				final CondPart part = compileSingle(singleCondition);
				part.and=false;
				ret.add(part);
			} else if (re.getParen(0).equals("&")) {
				if (empty.match(singleCondition)) throw new CSVConditionException("Single condition expected before operator & '"+decodeCondtion(cond)+"'");
				final CondPart part = compileSingle(singleCondition);
				part.and=true;
				ret.add(part);
			} else if (re.getParen(0).equals("(")) {
				// A group may only start right after an operator, so any text before '(' is an
				// error.
				if (!empty.match(singleCondition)) throw new CSVConditionException("Operator exptected after single condition '"+decodeCondtion(singleCondition)+"'");
				int p=0; // parenthesis count
				int i; // position of right parenthesis
				// Counts from the '(' itself until the depth returns to zero, leaving i on the
				// matching ')'; in (a=1|(b=2))&c=3 it stops at the second ')'.
				for (i=re.getParenStart(0);i<str.length();i++) {
					if (str.charAt(i)=='(') {
						p++;
					} else if (str.charAt(i)==')') {
						p--;
					}
					if (p==0) break;
				}
				if (p!=0) throw new InternalError("Invalid pos value !");
				singleCondition = str.substring(re.getParenStart(0)+1,i);
				if (empty.match((singleCondition))) throw new CSVConditionException("Not empty condtion expected in parenthesis '"+decodeCondtion(cond)+"'");
				ParenthesisPart part = new ParenthesisPart();
				// The inner text is compiled recursively with its own newline sentinel, so the
				// group gets its own left-to-right chain.
				part.parts = compile(singleCondition);
				// Finds the first token after ')', which is the operator that follows the whole
				// group.
				re.match(str,i);
				if (re.getParen(0).equals("&")) {
					part.and=true;
				} else if (re.getParen(0).equals("|")) {
					part.and = false;
				} else if (re.getParen(0).equals("\n")) {
					part.and = false;
				}
				singleCondition = str.substring(i+1,re.getParenStart(0));
				if (!empty.match(singleCondition)) throw new CSVConditionException("Operator exptected after right parenthesis '"+decodeCondtion(singleCondition)+"'");			
				ret.add(part);
				pos = re.getParenEnd(0); // continue after the operator following the parenthesis
				continue;
			} else {
				throw new InternalError("Invalid token '"+re.getParen(0)+"'");
			}
			pos = re.getParenEnd(0);
		}
		return ret.toArray(new Part[]{});
	}
	
	private CondPart compileSingle(final String cond) throws CSVConditionException {
		final CondPart ret = new CondPart();
		// Each operand is one run of word characters, brackets, commas, dots, quotes, %, +, - or
		// *, which is why literals must be URL-encoded first.
		final RE re = new RE("^\\s*([\\w\\[\\],.'%+\\-*]+)\\s*(==|!=|=|<=|>=|<|>|LIKE)\\s*([\\w\\[\\],.'%+\\-*]+)\\s*$");
		if (!re.match(cond))
			throw new CSVConditionException("Invalid single condtion '"+cond+"'");
		String left  = re.getParen(1);
		String oper  = re.getParen(2);
		String right = re.getParen(3);
		ret.operator=oper;
		final RE isCell = new RE("^CELL\\[(\\d+)\\]$",Pattern.CASE_INSENSITIVE);
		boolean strcmp = false;

		// A quoted literal on either side makes the comparison textual, so cell operands then
		// resolve through StrAsCell instead of StrAsFloat.
		if (((left.startsWith("'")) && (left.endsWith("'"))) || ((right.startsWith("'")) && (right.endsWith("'")))) strcmp = true;
		if ((left.startsWith("'")) && (left.endsWith("'"))) {
			// Quoted literal: decoded and stored as a String without its quotes.
			left = decodeCondtion(left);
			ret.left = left.substring(1,left.length()-1);
		} else if (isCell.match(left)) {
			ret.left = (strcmp)?ret.getStrAsCellMethod():ret.getStrAsFloatMethod();
			ret.leftId = Integer.parseInt(isCell.getParen(1));
		} else if (left.equalsIgnoreCase("POS")) {
			ret.left = ret.getStrAsPosMethod();
		} else if (left.matches("^[A-Za-z]+$")) {
			ret.left = (strcmp)?ret.getStrAsCellMethod():ret.getStrAsFloatMethod();
			ret.leftId = CSV.cell4ExcelColumnName(left);		
		} else {
			// Anything else must be a number, and a comma decimal mark is accepted, so 2,5 becomes
			// 2.5.
			try {
				left = left.replace(',','.');
				ret.left = Float.valueOf(left); 
			} catch (final NumberFormatException e) {
				throw new CSVConditionException("Number expected in expresion '"+left+"'"); 
			}
		}
		if ((right.startsWith("'")) && (right.endsWith("'"))) {
			right = decodeCondtion(right);
			ret.right = right.substring(1,right.length()-1);
		} else if (isCell.match(right)) {
			ret.right = (strcmp)?ret.getStrAsCellMethod():ret.getStrAsFloatMethod();
			ret.rightId = Integer.parseInt(isCell.getParen(1));
		} else if (right.equalsIgnoreCase("POS")) {
			ret.right = ret.getStrAsPosMethod();
		} else if (right.matches("^[A-Za-z]+$")) {
			ret.right = (strcmp)?ret.getStrAsCellMethod():ret.getStrAsFloatMethod();
			ret.rightId = CSV.cell4ExcelColumnName(right);
		} else {
			try {
				right = right.replace(',','.');
				ret.right = Float.valueOf(right); 
			} catch (final NumberFormatException e) {
				throw new CSVConditionException("Number expected in expresion '"+right+"'"); 
			}		
		}
		return ret;
	}
	
	/**
	 * Parts combine left to right with no precedence. A false result followed by & skips to the
	 * next part that is followed by |. A true result followed by | skips to the next part that is
	 * followed by &. So for a | b & c with a true, only a and c are evaluated.
	 */
	private boolean executePart(final Part parts[], final ArrayList<String> cells, final int position) {
		boolean ret = false;
		// The skip loops leave i on the last skipped part. The for-loop increment then lands on
		// the next part, and parts[i-1].and gives the operator that joins it.
		for (int i=0;i<parts.length;i++) {
			if (i==0) {
				ret = parts[i].execute(cells,position);
			} else if (parts[i-1].and) {
				ret &= parts[i].execute(cells,position);
			} else {
				ret |= parts[i].execute(cells,position);
			}
			while ((!ret)&&(i<parts.length)&&(parts[i].and)) i++;  // skip next and-ed parts
			while ((ret)&&(i<parts.length)&&(!parts[i].and)) i++;  // skip next oprators
		}
		return ret;
	}
	
	private int maxCellId(final Part parts[]) {
		int max = 0;
		for (int i=0;i<parts.length;i++) {
			final int ret = parts[i].getMaxCellId();
			if (ret>max) max = ret;
		}
		return max;
	}
	
	private RE regPars( Object rc){
		RE re;
		if(rc.toString().startsWith("/^")){
			rc=rc.toString().substring(rc.toString().indexOf("^")+1);
		}
		re = new RE(rc+"$");
		if(rc.toString().endsWith("/i")||rc.toString().endsWith("/I")){
			String mod = rc.toString().substring(0, rc.toString().lastIndexOf("/"));
			re = new RE( mod+"$",Pattern.CASE_INSENSITIVE);
		}
		return re;
	}
	
	/**
	 * Base of the condition tree; and is true when the operator written after this part is &.
	 */
	private abstract class Part {
		protected boolean and = false;
		/**
		 * Cells are numbered from 1. An out-of-range number throws here, and because execute
		 * reaches this through reflection, the comparison is reported as false.
		 */
		public String getCellAt(final int index, final ArrayList<String> cells) {
			if ((index<1)||(index>cells.size()))
				throw new IllegalArgumentException("Index of cell out of bound "+index); // countable from one
			return cells.get(index-1);
		}
		/**
		 * Returns null when the cell holds no number matching floatRE, and execute treats null as
		 * false; a cell holding 3,5 gives 3.5.
		 */
		public Float StrAsFloat(final Integer index, final ArrayList<String> cells, final Integer pos) {
			Float f = null;
			final String cell = getCellAt(index,cells);
			if (floatRE.match(cell)) {
				try {
					f = Float.valueOf(floatRE.getParen(0).replace(',','.'));
				} catch (NumberFormatException e) {}
			}
			return f;
		}
		/**
		 * Ignores the cell arguments and returns the row position as a Float, so POS compares
		 * numerically.
		 */
		public Float StrAsPos(final Integer index, final ArrayList<String> cells, final Integer pos) { return (float)pos.intValue(); }
		public String StrAsCell(final Integer index, final ArrayList<String> cells, final Integer pos) { return getCellAt(index,cells); }
		
		/**
		 * All three lookups use the signature (Integer, ArrayList, Integer) because execute
		 * invokes them with a boxed id, the cell list and the boxed position. A failed lookup is
		 * logged and yields null.
		 */
		protected Method getStrAsFloatMethod() {
			Method method = null;
			try {
				final Class[] args = new Class[]{Class.forName("java.lang.Integer"),Class.forName("java.util.ArrayList"),Class.forName("java.lang.Integer")};
				method = this.getClass().getMethod("StrAsFloat",args);
			} catch (Exception e) {
				DebugMessage.println(e);
			}
			return method;
		}
		
		protected Method getStrAsCellMethod() {
			Method method = null;
			try {
				final Class[] args = new Class[]{Class.forName("java.lang.Integer"),Class.forName("java.util.ArrayList"),Class.forName("java.lang.Integer")};
				method = this.getClass().getMethod("StrAsCell",args);
			} catch (Exception e) {
				DebugMessage.println(e);
			}
			return method;
		}
		
		protected Method getStrAsPosMethod() {
			Method method = null;
			try {
				final Class[] args = new Class[]{Class.forName("java.lang.Integer"),Class.forName("java.util.ArrayList"),Class.forName("java.lang.Integer")};
				method = this.getClass().getMethod("StrAsPos",args);
			} catch (Exception e) {
				DebugMessage.println(e);
			}
			return method;
		}
		
		public abstract boolean execute(final ArrayList<String> cells, final int position);
		public abstract int getMaxCellId();
	}
	
	private class ParenthesisPart extends Part {
		Part parts[]=null;
		@Override
		public boolean execute(final ArrayList<String> cells, final int position) {
			return executePart(parts,cells,position);
		}

		@Override
		public int getMaxCellId() {
			return maxCellId(parts);
		}
		
	}
	
	private class CondPart extends Part {
		/**
		 * Holds a literal (String or Float) or a Method resolved for each row; leftId is the cell
		 * number passed to that method.
		 */
		private Object left = null;
		private int leftId = 0;
		private Object right = null;
		private int rightId = 0;
		private String operator = null;
		
		private CondPart() {}
		
		@Override
		public int getMaxCellId() {
			return Math.max(leftId,rightId);
		}
		
		@Override
		public boolean execute(final ArrayList<String> cells, final int position) {
			boolean compare = false;
			
			Object lc = left;
			Object rc = right;
			
			// A Method operand is replaced by its value for this row. A null value or any
			// exception from the call makes the comparison false.
			if (lc instanceof Method) {
				final Object attr[] = new Object[]{leftId,cells,position};
				try {
					lc = ((Method)lc).invoke(this,attr);
					if (lc == null) return compare;
				} catch (InvocationTargetException e) {
					DebugMessage.println(e.getCause());
					return compare;
				} catch (Exception e) {
					DebugMessage.println(e);
					return compare;
				}
			}
			
			if (rc instanceof Method) {
				final Object attr[] = new Object[]{rightId,cells,position};
				try {
					rc = ((Method)rc).invoke(this,attr);
					if (rc == null) return compare;
				} catch (InvocationTargetException e) {
					DebugMessage.println(e.getCause());
					return compare;
				} catch (Exception e) {
					DebugMessage.println(e);
					return compare;
				}
			}
			// Mixed types fall back to comparing text: POS == '5' compares 5.0 with 5 and is
			// false, while two Floats compare numerically.
			if (!lc.getClass().equals(rc.getClass())) { lc = lc.toString(); rc = rc.toString(); }
			@SuppressWarnings("rawtypes")
			final Comparable l = (Comparable)lc;
			@SuppressWarnings("rawtypes")
			final Comparable r = (Comparable)rc;


			if (operator.equals("==")) {
				if (l.compareTo(r)==0)
					compare = true;
				else
					compare = false;
			}
			if (operator.equals("=")) {
				if (l.compareTo(r)==0)
					compare = true;
				else
					compare = false;
			}
			if (operator.equals("!=")) {
				if (l.compareTo(r)!=0) 
					compare = true;
				else
					compare = false;
			}
			if (operator.equals("<=")) {
				if (l.compareTo(r)<=0) 
					compare = true;
				else
					compare = false;
			}
			if (operator.equals(">=")) {
				if (l.compareTo(r)>=0) 
					compare = true;
				else
					compare = false;
			}
			if (operator.equals("<")) {
				if (l.compareTo(r)<0) 
					compare = true;
				else
					compare = false;
			}
			if (operator.equals(">")) {
				if (l.compareTo(r)>0) 
					compare = true;
				else
					compare = false;
			}			
			// LIKE ignores compareTo and matches the text of the left value against the pattern
			// built from the right operand.
			if (operator.equals("LIKE")) {
				compare = regPars(rc).match(lc.toString());
			}
			
			return compare;
		}
	}
}
