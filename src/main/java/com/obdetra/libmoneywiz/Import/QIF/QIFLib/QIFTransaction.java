/*
 * Parses one QIF transaction record, a string of fields each led by a one-character code and
 * joined by :&&:, into public string fields. Records of type Port use the investment codes and get
 * no split list. All other types read the payee from P and collect S, E, $ and % fields into
 * QIFTransactionSplit objects. The constructor throws when the record lacks a date or lacks all of
 * memo, category, payee and total, and turns a bracketed category into transferAccountName.
 */
package com.obdetra.libmoneywiz.Import.QIF.QIFLib;

import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class QIFTransaction  implements Serializable
{
	private static final long serialVersionUID = 1157813537445409421L;

	private static final String kSeparator = ":&&:";
			
	public String date;
	public String total;
	public String payee;
	public String memo;
	public String category;
	public String number;
	public ArrayList<QIFTransactionSplit> splits;
	public String balance;
	public String price;
	public String share;
	public String commission;
	public String checkbookNumber;
	public String transferAccountName;
	public String cleared;
	
	/**
	 * Returns the date unchanged, so dates stay as written and are compared as raw strings.
	 */
	public String formatDate(String date)
	{
		return date;
	}
	
	public QIFTransaction()
	{}
	
	public QIFTransaction(String transactionString, String type, String accountName) throws Exception
	{
		String[] itemList = StringsHelper.customSplitFromString(transactionString, kSeparator);
		
		ArrayList<QIFTransactionSplit> splitList = new ArrayList<QIFTransactionSplit>();
		
		String firstSplitCode = null;
		QIFTransactionSplit currentSplit = null;
		
		// Text fields start empty rather than null so the validation below can test lengths;
		// splits stays null for Port records.
		this.date = "";
		this.total = "";
		this.payee = "";
		this.memo = "";
		this.category = "";
		this.number = "";
		this.splits = null;
		this.balance = "";
		this.price = "";
		this.share = "";
		this.commission = "";
		this.checkbookNumber = "";
		transferAccountName = null; 
		
		if ( type.equals("Port") ) 
		{
			for (int j = 0; j < itemList.length; j++) 
			{
				String item = itemList[j];
				
				if ( !item.equals("") ) 
				{
					if ( item.substring(0, 1).equals("D") ) 
					{
						this.date = this.formatDate(item.substring(1));
					}
					else if( item.substring(0, 1).equals("T") ) 
					{
						this.total = item.substring(1).trim(); 
					}
					else if( item.substring(0, 1).equals("N") ) 
					{
						this.number = item.substring(1).trim(); 
						
						// Investment action codes map to fixed income categories; any other action
						// goes through parseCheckBookNumber. A later L field still overrides these
						// categories, and an earlier L is overwritten by them.
						if (number.equals("Sell")) {
							category = "\u2022Realized Gain";
						}
						else if (number.equals("Div") || number.equals("RD")) 
						{
							category = "\u2022Div Income";
						}
						else if (number.equals("II") || number.equals("RI")) 
						{
							category = "\u2022Int Income";
						}
						else if (number.equals("CGL") || number.equals("RL")) 
						{
							category = "\u2022Long CapGnDst";
						}
						else if (number.equals("CGS") || number.equals("RS")) 
						{
							category = "\u2022Short CapGnDst";
						}
						else{
							checkbookNumber = this.parseCheckBookNumber(item.substring(1));
						}
					}
					else if( item.substring(0, 1).equals("M") ) 
					{
						this.memo = item.substring(1);
					}
					else if( item.substring(0, 1).equals("L") ) 
					{
						this.category = item.substring(1);
					}
					else if( item.substring(0, 1).equals("Y") ) 
					{
						this.payee = item.substring(1);
					}
					else if( item.substring(0, 1).equals("I") ) 
					{
						price = item.substring(1);
					}
					else if( item.substring(0, 1).equals("Q") ) 
					{
						share = item.substring(1);
					}
					else if( item.substring(0, 1).equals("O") ) 
					{
						commission = item.substring(1);
					}
				}
			}
		}
		else 
		{
			for (int j = 0; j < itemList.length; j++) {
				
				String splitCode = null;
				String splitValue = null;
				String splitAttrSelector = null;
				String item = itemList[j];
				
				if ( !item.equals("")) 
				{
					if (item.substring(0, 1).equals("D")) 
					{
						this.date = this.formatDate(item.substring(1));
					}
					else if ( item.substring(0, 1).equals("T") ) 
					{
						this.total = item.substring(1).trim();
					}
					else if ( item.substring(0, 1).equals("N") ) 
					{
						this.number = item.substring(1);
						
						this.checkbookNumber = this.parseCheckBookNumber(item.substring(1));
					}
					else if ( item.substring(0, 1).equals("P") ) 
					{
						this.payee = item.substring(1);
					}
					else if ( item.substring(0, 1).equals("M") ) 
					{
						this.memo = item.substring(1);
					}
					else if ( item.substring(0, 1).equals("L") ) 
					{
						this.category = item.substring(1);
					}
					else if( item.substring(0, 1).equals("S") ) 
					{
						splitCode = item.substring(0, 1);
						splitValue = item.substring(1);
						splitAttrSelector = "setCategory:";
					}
					else if( item.substring(0, 1).equals("E") ) 
					{
						splitCode = item.substring(0, 1);
						splitValue = item.substring(1);
						splitAttrSelector = "setMemo:";
					}
					else if( item.substring(0, 1).equals("$") ) 
					{
						splitCode = item.substring(0, 1);
						splitValue = item.substring(1);
						splitAttrSelector = "setAmount:";
					}
					else if( item.substring(0, 1).equals("%") ) 
					{
						splitCode = item.substring(0, 1);
						splitValue = item.substring(1);
						splitAttrSelector = "setPercent:";
					}
					
					// The first split code in the record marks where each new split begins. With S
					// Food, $-10, S Fuel, $-20, each S starts a split and each $ fills the current
					// one, giving two splits; a record whose splits start with $ would start a
					// split at each $ instead.
					if (splitCode != null) 
					{
						if (firstSplitCode == null) 
						{
							firstSplitCode = splitCode;
						}
						
						if ( splitCode.equals(firstSplitCode) ) 
						{
							currentSplit = new QIFTransactionSplit();
							splitList.add(currentSplit);
						}
					
						if (splitAttrSelector.equals("setCategory:")) 
						{
							currentSplit.category = splitValue;
						}
						else if( splitAttrSelector.equals("setMemo:") ) 
						{
							currentSplit.memo = splitValue;
						}
						else if( splitAttrSelector.equals("setAmount:") ) 
						{
							currentSplit.amount = splitValue;
						}
						else if( splitAttrSelector.equals("setPercent:") ) 
						{
							currentSplit.percent = splitValue;
						}
					}						
				}
			}
			
			this.splits = splitList;
		}
		
		// Checked before trimming, so a payee of only spaces counts as present. The exception
		// makes extractTransactions drop the record.
		if (!(this.memo.length() > 0) && !(this.category.length() > 0) && !(this.payee.length() > 0) && !(this.total.length() > 0)) 
		{
			throw new Exception("bad format detected for the string " + transactionString);
		} 
		else if (!(this.date.length() > 0)) 
		{
			throw new Exception("bad format detected for the string " + transactionString);
		}
		
		if ( payee != null ) 
		{
			payee = payee.trim();
		}
		
		if ( category != null )
		{
			category = category.trim();
					
			// A category like [Savings] becomes transferAccountName Savings with category null. A
			// transfer to the record's own account clears transferAccountName too, leaving neither
			// set.
			if (category.length()>0 && category.substring(0, 1).equals("[") && category.substring(category.length()-1).equals("]")) 
			{
				transferAccountName = category.trim();
				transferAccountName = category.substring(1,category.length()-1 );
				category = null;
				
				if ( transferAccountName.equals(accountName) )
				{
					transferAccountName = null;
				}
			}
		}
		
		if ( memo != null ) 
		{
			memo = memo.trim();
		}
		
	}
	
	/**
	 * The default-locale format reads a leading number and ignores the rest, then Integer.parseInt
	 * must accept the whole string. "1234" is returned as is; "12a" parses as 12 but fails
	 * parseInt, giving null. If nothing parses, text of four or more characters gives null, while
	 * shorter text keeps only its digits: "#5" gives "5", and "ATM", having no digits, stays and
	 * gives null.
	 */
	public String parseCheckBookNumber(String currentCheckbookNumber)
	{
		DecimalFormat f = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
		f.setMaximumFractionDigits(4);
		f.setDecimalSeparatorAlwaysShown(false);
		Number myNumber = null;
		try 
		{
			myNumber = f.parse(currentCheckbookNumber);
		}
		catch(ParseException e) 
		{}
		
		if (myNumber == null) 
		{
			if (currentCheckbookNumber.length() >= 4) 
			{
				currentCheckbookNumber = "";
			}
			else 
			{
				String strippedString = currentCheckbookNumber;
				strippedString = strippedString.replaceAll("[^\\d]", "");
				
				if (strippedString.length() > 0) 
				{
					currentCheckbookNumber = strippedString;
				}
			}
		}
		
		Integer normalInt = null;
		try
		{
			normalInt = Integer.parseInt(currentCheckbookNumber);
		}
		catch(NumberFormatException e)
		{}
		
		if ( normalInt == null ) 
		{
			return null;
		}
		
		return currentCheckbookNumber;
	}
}
