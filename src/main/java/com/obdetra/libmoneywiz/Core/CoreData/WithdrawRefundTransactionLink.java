/*
 * Links one refund transaction to one withdraw transaction by storing both ids, and loads either
 * Transaction through DatabaseLayer on each call. Identity rests on the link's own id alone.
 */
package com.obdetra.libmoneywiz.Core.CoreData;

import com.obdetra.libmoneywiz.Core.DatabaseLayer;

public class WithdrawRefundTransactionLink {

	private Long id;
	private Long refundTransactionId;
	private Long withdrawTransactionId;
	public boolean objectWasUpdated = false;
	
    public WithdrawRefundTransactionLink(){
	}

	public WithdrawRefundTransactionLink(Long id){
		this.id = id;
	}

    public WithdrawRefundTransactionLink(Long id, Long refundTransactionId, Long withdrawTransactionId) {
        this.id = id;
        this.refundTransactionId = refundTransactionId;
        this.withdrawTransactionId = withdrawTransactionId;
   }


	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getRefundTransactionId() {
		return refundTransactionId;
	}

    /**
     * Runs a fresh database lookup on every call; the result is not stored.
     */
    public Transaction refundTransaction() {
       return DatabaseLayer.getSharedLayer().getTransactionById(refundTransactionId);
    }

    public Transaction withdrawTransaction() {
        return DatabaseLayer.getSharedLayer().getTransactionById(withdrawTransactionId);
    }

	public void setRefundTransactionId(Long refundTransactionId) {
		this.refundTransactionId = refundTransactionId;
	}

	public Long getWithdrawTransactionId() {
		return withdrawTransactionId;
	}

	public void setWithdrawTransactionId(Long withdrawTransactionId) {
		this.withdrawTransactionId = withdrawTransactionId;
	}

	@Override
	public boolean equals(Object other) {
        boolean result = false;
        if (other == null) {
            result = false;
        } else if (other == this) {
            result = true;
        } else if (! (other instanceof WithdrawRefundTransactionLink)) {
            result = false;
        } else {
            WithdrawRefundTransactionLink otherMyClass = (WithdrawRefundTransactionLink)other;
            // Both ids must be non-null and equal; two separate links with null ids are never
            // equal.
            result =  this.getId() != null && otherMyClass.getId() != null && otherMyClass.getId().longValue() == this.getId().longValue();
        }
        return result;
	}
	
	@Override
	public int hashCode() {
         // For example, id 7 gives 110 and a null id gives 103; equal links share an id, so they
         // share a hash.
         return (this.id == null ? 0 : this.id.hashCode()) + 103;
	}

    public String entityName(){
       return "WithdrawRefundTransactionLink";
    }


}
