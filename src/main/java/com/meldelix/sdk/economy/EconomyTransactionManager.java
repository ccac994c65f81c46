package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;

import java.util.HashMap;
import java.util.Map;

/**
 * The <code>EconomyTransactionManager</code> class manages the lifecycle events for transactions,
 * hiding the internal implementation from the <code>Economy</code> API. <code>EconomyTransactionManager</code>
 * is implemented as a <b><i>singleton</i></b>.
 */
public class EconomyTransactionManager {

	private static final String LOG_TAG = EconomyTransactionManager.class.getSimpleName();

	// EconomyTransactionManager will act as a singleton
	// Lazy-instantiate singleton
	private static EconomyTransactionManager mInstance = null;
	
	// List of ongoing transactions
	private final Map<String, EconomyTransaction> mOngoingTransactions = 
		new HashMap<String, EconomyTransaction>();

	/**
	 * Get the instance of the EconomyTransactionManager class
	 */
	public static synchronized EconomyTransactionManager getInstance() {
		// The method is synchronized so that two threads making the first call cannot each create
		// an instance.
		if (null == mInstance) {
			mInstance = new EconomyTransactionManager();
		}

		return mInstance;
	}

	/**
	 * Private constructor, so that no one else will construct this class.
	 */
	private EconomyTransactionManager() {
	}

	/**
	 * Purchase a virtual good using virtual currency
	 * 
	 * @param item to be purchased
	 * @param currencyCode virtual currency used for purchase
	 * @param quantity of goods to be purchased
	 * @param transactionIdentifierData Identifier data to include for the transaction
	 * @return Transaction ID
	 */
    public String purchaseVirtual(Item item, String currencyCode, int quantity, String transactionIdentifierData) {
    	// Every entry point rejects zero and negative quantities before any transaction object is
    	// created.
    	if (quantity <= 0) {
    		throw new IllegalArgumentException("quantity must be greater than zero");
    	}
    	if (item.getStereotype() != Item.Stereotype.PURCHASABLE) {
    		throw new IllegalArgumentException("item's stereotype must be purchasable");
    	}
        // Only items that are not free need a valid currency code, so a free purchasable item may
        // be bought with a null code.
        if (!item.isFree()) {
            EconomyTransaction.validateCurrencyCode(currencyCode);
        }

    	// One-shot transactions are never added to mOngoingTransactions, so their returned id
    	// cannot be used with grantVirtualCurrency, commitTransaction or the other id-based
    	// methods.
    	EconomyTransaction trxn = new EconomyTransaction();
    	Price price = item.getVirtualPrice(currencyCode);
    	trxn.createVirtualTransaction(item, price, quantity, transactionIdentifierData);
    	return trxn.getTransactionIdentifier();
    }

    /**
	 * Reward virtual currency and goods 
	 * 
	 * @param item to be rewarded
	 * @param quantity of goods to be rewarded
	 * @param transactionIdentifierData
	 * @return Transaction ID
	 */
	public String rewardVirtual(Item item, int quantity, String transactionIdentifierData) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}
		if (item.getStereotype() != Item.Stereotype.REWARD) {
			throw new IllegalArgumentException("item's stereotype must be reward");
		}

		EconomyTransaction trxn = new EconomyTransaction();
		// Rewards carry no price, so null is passed where purchases pass the item's virtual price.
		trxn.createVirtualTransaction(item, null, quantity, transactionIdentifierData);
		return trxn.getTransactionIdentifier();
    }

    /**
	 * Spend virtual currency and goods 
	 * 
	 * @param item
	 * @param quantity of goods to be used
	 * @param transactionIdentifierData
	 * @return Transaction ID
	 */
	public String spendVirtual(Item item, int quantity, String transactionIdentifierData) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}
		if (item.getStereotype() != Item.Stereotype.SPEND) {
			throw new IllegalArgumentException("item's stereotype must be spend");
		}

		EconomyTransaction trxn = new EconomyTransaction();
		trxn.createVirtualTransaction(item, null, quantity, transactionIdentifierData);
		return trxn.getTransactionIdentifier();
    }

    /**
	 * Exchange virtual currency and goods 
	 * 
	 * @param item
	 * @param quantity of goods to be exchanged
	 * @param transactionIdentifierData
	 * @return Transaction ID
	 */
	public String exchangeVirtual(Item item, int quantity, String transactionIdentifierData) {
		if (quantity <= 0) {
			throw new IllegalArgumentException("quantity must be greater than zero");
		}
		if (item.getStereotype() != Item.Stereotype.EXCHANGE) {
			throw new IllegalArgumentException("item's stereotype must be exchange");
		}

		EconomyTransaction trxn = new EconomyTransaction();
		trxn.createVirtualTransaction(item, null, quantity, transactionIdentifierData);
		return trxn.getTransactionIdentifier();
    }

    public String purchaseVirtualGift(Item item, 
    								String currencyCode, 
    								int quantity, 
    								String transactionIdentifierData,
    								int snid,
    								long snuid) {
    	if (quantity <= 0) {
    		throw new IllegalArgumentException("quantity must be greater than zero");
    	}

        // Unlike purchaseVirtual, this always validates the currency code, even for free items,
        // and does not check the item's stereotype.
        EconomyTransaction.validateCurrencyCode(currencyCode);

    	EconomyTransaction trxn = new EconomyTransaction();
    	Price price = item.getVirtualPrice(currencyCode);
    	trxn.purchaseVirtualGift(item, price, quantity, transactionIdentifierData, snid, snuid);
    	return trxn.getTransactionIdentifier();
    }

    /**
     * Check if user has enough funds to purchase a virtual good with virtual currency
     * 
     * @param item to be purchased
     * @param currencyCode identifying code for the virtual currency (if the item's stereotype is purchasable)
     * @param quantity of items to be purchased
     * @return true if user has enough virtual currency to purchase item
     */
    public boolean checkBalance(Item item, String currencyCode, int quantity) {

        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }

        // With no currency code, reward items and free purchasable items pass at once without
        // building a transaction. Spend and exchange items fall through to a price-less balance
        // check. Any other item, including a non-free purchasable one, is rejected.
        if (null == currencyCode) {
            if ((item.getStereotype() == Item.Stereotype.REWARD)
                    || ((item.getStereotype() == Item.Stereotype.PURCHASABLE) && item.isFree())) {
                return true;
            }
            else if ((item.getStereotype() != Item.Stereotype.SPEND) && (item.getStereotype() != Item.Stereotype.EXCHANGE)) {
                throw new IllegalArgumentException("Check balance expected an item with stereotype Spend or Exchange");
            }
        }
        else {
            EconomyTransaction.validateCurrencyCode(currencyCode);
        }

        // A currency code is accepted only for purchasable items.
        if ((null != currencyCode) && (item.getStereotype() != Item.Stereotype.PURCHASABLE)) {
            throw new IllegalArgumentException("Check balance expected an item with stereotype Purchasable");
        }

        EconomyTransaction trxn = new EconomyTransaction();
        Price price = null;
        if (null != currencyCode) {
            price = item.getVirtualPrice(currencyCode);
        }

        // The transaction is only prepared, with no identifier data, and is never registered, so
        // nothing here changes balances.
        trxn.prepareVirtualTransaction(item, price, quantity, null);
        return trxn.checkBalance();
    }

    /**
     * Begin a new transfer-type transaction
     * 
     * @param context
     * @param transactionIdentifierData
     * @param snid of the receiving user
     * @param snuid of the receiving user
     */
	public EconomyTransaction beginTransferTransaction(String context, String transactionIdentifierData, int snid, long snuid) {
		EconomyTransaction trxn = new EconomyTransaction();
		// Transfers carry the receiver's snid and snuid with the flag set to true; plain
		// transactions pass 0, 0 and false.
		trxn.beginTransaction(null, context, transactionIdentifierData, snid, snuid, true);

        synchronized (mOngoingTransactions) {
            // Registering under the transaction's own id is what lets the id-based methods below
            // find it. The id must therefore already be set by beginTransaction.
            mOngoingTransactions.put(trxn.getTransactionIdentifier(), trxn);
        	return trxn;
        }
	}

    /**
     * Create a new transaction and keep track of it internally
     */
	public EconomyTransaction beginTransaction(String context, String transactionIdentifierData) {
		EconomyTransaction trxn = new EconomyTransaction();
		trxn.beginTransaction(null, context, transactionIdentifierData, 0, 0, false);

        synchronized (mOngoingTransactions) {
            mOngoingTransactions.put(trxn.getTransactionIdentifier(), trxn);
            return trxn;
        }
	}
	
	/**
     * Grant virtual currency
     * 
     * @param transactionId ID of the transaction involved (must have called EconomyTransaction.beginTransaction prior)
     * @param currencyCode type of virtual currency
     * @param amount of virtual currency to grant
     */
	public void grantVirtualCurrency(String transactionId, String currencyCode, long amount) {
        synchronized (mOngoingTransactions) {
            // The check and the lookup share one lock, so transactionCommitted cannot remove the
            // entry between them and make get return null.
            throwIfInvalidId(transactionId);
            mOngoingTransactions.get(transactionId).grantVirtualCurrency(currencyCode, amount);
        }
    }

    /**
     * Reduce (spend) virtual currency
     * 
     * @param transactionId ID of the transaction involved (must have called EconomyTransaction.beginTransaction prior)
     * @param currencyCode type of virtual currency
     * @param amount of virtual currency to reduce
     */
    public void reduceVirtualCurrency(String transactionId, String currencyCode, long amount) {
        synchronized (mOngoingTransactions) {
            throwIfInvalidId(transactionId);
            mOngoingTransactions.get(transactionId).reduceVirtualCurrency(currencyCode, amount);
        }
    }

    /**
     * Grant virtual goods (non-currency)
     * 
     * @param transactionId ID of the transaction involved (must have called EconomyTransaction.beginTransaction prior)
     * @param goodCode type of virtual good
     * @param quantity of virtual good to grant
     */
    public void grantGood(String transactionId, String goodCode, int quantity) {
        synchronized (mOngoingTransactions) {
            throwIfInvalidId(transactionId);
            mOngoingTransactions.get(transactionId).grantGood(goodCode, quantity);
        }
    }

    /**
     * Remove (use) virtual goods (non-currency)
     * 
     * @param transactionId ID of the transaction involved (must have called EconomyTransaction.beginTransaction prior)
     * @param goodCode type of virtual good
     * @param quantity of virtual good to use
     */
    public void removeGood(String transactionId, String goodCode, int quantity) {
        synchronized (mOngoingTransactions) {
            throwIfInvalidId(transactionId);
            mOngoingTransactions.get(transactionId).removeGood(goodCode, quantity);
        }
    }

    /**
     * Check if user has enough funds (virtual currency) or goods(virtual item) to
     * purchase a virtual good with virtual currency
     * 
     * @param transactionId ID of the transaction involved (must have called EconomyTransaction.beginTransaction prior)
     * @return true if user has enough virtual currency or a certain amount of a virtual item to purchase item
     */
    public boolean checkBalance(String transactionId) {
        synchronized (mOngoingTransactions) {
            throwIfInvalidId(transactionId);
            return mOngoingTransactions.get(transactionId).checkBalance();
        }
    }

    /**
     * Commits the ongoing transaction with the given id. Synchronized on mOngoingTransactions.
     */
    public void commitTransaction(String transactionId) {
        synchronized (mOngoingTransactions) {
            throwIfInvalidId(transactionId);
            // This method does not remove the entry; it stays in the map until
            // transactionCommitted is called with the same id.
            mOngoingTransactions.get(transactionId).commitTransaction();
        }
    }
	
	/**
	 * Evaluate if the transactionId supplied points to an active transaction. 
	 * 
	 * @param transactionId
	 * @return true if the transaction is active
	 */
	public boolean hasActiveTransaction(String transactionId) {
        synchronized (mOngoingTransactions) {
            return mOngoingTransactions.containsKey(transactionId);
        }
	}

	/**
	 * Checks if the transactionId is the identifier for an active transaction. If not an active
	 * transaction, then throw an IllegalArgumentException.
	 * 
	 * @param transactionId
	 */
    private void throwIfInvalidId(String transactionId) {
        // Callers already hold this lock. Java monitors are reentrant, so taking it again here
        // does not block.
        synchronized (mOngoingTransactions) {
            if (!mOngoingTransactions.containsKey(transactionId)) {
                throw new IllegalArgumentException("No ongoing transaction found with id "
                        + transactionId + ". Did you already commit it?"); 
            }
        }
    }
    
    /**
     * After removal, every id-based method throws for this id. Removing an id that is not present
     * does nothing.
     */
    void transactionCommitted(String transactionId) {
        synchronized (mOngoingTransactions) {
            mOngoingTransactions.remove(transactionId);
        }
    }

}
