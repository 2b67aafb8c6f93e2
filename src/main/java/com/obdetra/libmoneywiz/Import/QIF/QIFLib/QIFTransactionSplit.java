package com.obdetra.libmoneywiz.Import.QIF.QIFLib;

import java.io.Serializable;

/**
 * One split line of a QIF transaction (the S, E, $ and % codes).
 */
public class QIFTransactionSplit implements Serializable {
	private static final long serialVersionUID = 1L;

	public String category;
	public String memo;
	public String amount;
	public String percent;

	public QIFTransactionSplit() {
	}
}
