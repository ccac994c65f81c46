/*
 * Holds the economy's currencies, goods, catalog, balances, inventory and player messages in
 * memory, so reads do not touch the databases. Getters of lists and maps return new copies, and
 * setters store copies, so a caller cannot change the cached collections through a reference it
 * holds. The copies are shallow: the Catalog and each Good, Currency and PlayerMessage object are
 * shared with callers. LocalStorage fills it through the package-private setters at startup and
 * after server updates, and clear puts it back to empty with no player data.
 */
package com.meldelix.sdk.economy.localstorage;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the economy reads without a database query: currencies (in the server's order), goods,
 * catalog, balances, inventory and player messages. Read from several threads, so every member
 * is synchronized.
 */
public class InMemoryCache {
    /**
     * Kept in the server's order, which getCurrencyCode's index refers to.
     */
    private List<Currency> mCurrencies = new ArrayList<Currency>();
    private List<Good> mGoods = new ArrayList<Good>();
    private Catalog mCatalog = new Catalog(new ArrayList<com.meldelix.sdk.economy.model.Category>(),
            new ArrayList<com.meldelix.sdk.economy.model.Campaign>(), new ArrayList<Item>());
    /**
     * Insertion-ordered maps, so the copies from getBalances and getInventory list entries in the
     * order they were set.
     */
    private Map<String, Long> mBalances = new LinkedHashMap<String, Long>();
    private Map<String, Integer> mInventory = new LinkedHashMap<String, Integer>();
    private List<PlayerMessage> mPlayerMessages = new ArrayList<PlayerMessage>();
    /**
     * Set only by setPlayerData and reset only by clear; applyAdjustment changes balances without
     * setting it.
     */
    private boolean mHasPlayerData;

    synchronized void clear() {
        mCurrencies = new ArrayList<Currency>();
        mGoods = new ArrayList<Good>();
        mCatalog = new Catalog(new ArrayList<com.meldelix.sdk.economy.model.Category>(),
                new ArrayList<com.meldelix.sdk.economy.model.Campaign>(), new ArrayList<Item>());
        mBalances = new LinkedHashMap<String, Long>();
        mInventory = new LinkedHashMap<String, Integer>();
        mPlayerMessages = new ArrayList<PlayerMessage>();
        mHasPlayerData = false;
    }

    public synchronized Catalog getCatalog() {
        return mCatalog;
    }

    synchronized void setCatalog(Catalog catalog) {
        mCatalog = catalog;
    }

    public synchronized List<Good> getGoods() {
        return new ArrayList<Good>(mGoods);
    }

    synchronized void setGoods(List<Good> goods) {
        mGoods = new ArrayList<Good>(goods);
    }

    /**
     * Linear scan returning the first good with that code, or null when none matches.
     */
    public synchronized Good getGood(String code) {
        for (Good good : mGoods) {
            if (good.getCode().equals(code)) {
                return good;
            }
        }
        return null;
    }

    public synchronized List<Currency> getCurrencies() {
        return new ArrayList<Currency>(mCurrencies);
    }

    synchronized void setCurrencies(List<Currency> currencies) {
        mCurrencies = new ArrayList<Currency>(currencies);
    }

    public synchronized Currency getCurrency(String code) {
        for (Currency currency : mCurrencies) {
            if (currency.getCode().equals(code)) {
                return currency;
            }
        }
        return null;
    }

    /** The code of the currency at that place in the server's order; null out of range. */
    public synchronized String getCurrencyCode(int index) {
        // With currencies [gold, gems], index 1 gives "gems" and index 2 or -1 gives null.
        return index >= 0 && index < mCurrencies.size() ? mCurrencies.get(index).getCode() : null;
    }

    public synchronized Map<String, Long> getBalances() {
        return new LinkedHashMap<String, Long>(mBalances);
    }

    /**
     * A currency with no entry reads as 0, not null, so callers cannot tell a missing balance from
     * an empty one.
     */
    public synchronized long getBalance(String currencyCode) {
        Long balance = mBalances.get(currencyCode);
        return balance == null ? 0 : balance;
    }

    public synchronized Map<String, Integer> getInventory() {
        return new LinkedHashMap<String, Integer>(mInventory);
    }

    public synchronized int getGoodQuantity(String goodCode) {
        Integer quantity = mInventory.get(goodCode);
        return quantity == null ? 0 : quantity;
    }

    synchronized void setPlayerData(Map<String, Long> balances, Map<String, Integer> inventory) {
        mBalances = new LinkedHashMap<String, Long>(balances);
        mInventory = new LinkedHashMap<String, Integer>(inventory);
        mHasPlayerData = true;
    }

    /**
     * Adds the signed amount to the current value, starting from 0 when the code has no entry: a
     * balance of 100 with -30 becomes 70; a quantity of 2 with +3 becomes 5, the long sum narrowed
     * to int.
     */
    synchronized void applyAdjustment(AccountAdjustmentRecord adjustment) {
        if (adjustment.isCurrencyAdjustment()) {
            mBalances.put(adjustment.getCode(), getBalance(adjustment.getCode()) + adjustment.getAmountPlusOrMinus());
        } else {
            mInventory.put(adjustment.getCode(), (int) (getGoodQuantity(adjustment.getCode()) + adjustment.getAmountPlusOrMinus()));
        }
    }

    /** True once the player's balances and inventory are known, from the server or the device. */
    public synchronized boolean hasData() {
        return mHasPlayerData;
    }

    public synchronized List<PlayerMessage> getAllPlayerMessages() {
        return new ArrayList<PlayerMessage>(mPlayerMessages);
    }

    synchronized void setPlayerMessages(List<PlayerMessage> messages) {
        mPlayerMessages = new ArrayList<PlayerMessage>(messages);
    }

    /**
     * Builds a new list of the messages whose acknowledged flag matches the argument, in stored
     * order.
     */
    public synchronized List<PlayerMessage> getPlayerMessages(boolean acknowledged) {
        List<PlayerMessage> messages = new ArrayList<PlayerMessage>();
        for (PlayerMessage message : mPlayerMessages) {
            if (message.isAcknowledged() == acknowledged) {
                messages.add(message);
            }
        }
        return messages;
    }

    public synchronized PlayerMessage getPlayerMessage(String code) {
        for (PlayerMessage message : mPlayerMessages) {
            if (message.getCode().equals(code)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Changes the shared message object, so lists already copied out see it too; the database
     * record is written separately by LocalStorage.acknowledgePlayerMessage.
     */
    public synchronized void acknowledgePlayerMessage(String code) {
        PlayerMessage message = getPlayerMessage(code);
        if (message != null) {
            message.setAcknowledged(true);
        }
    }

    public synchronized boolean hasUnacknowledgedPlayerMessages() {
        return !getPlayerMessages(false).isEmpty();
    }

    /** Codes of the acknowledged messages, to carry over when the server resends them. */
    synchronized Map<String, Boolean> acknowledged() {
        // Only the keys matter; LocalStorage.updatePlayerMessages tests containsKey, and every
        // value is true.
        Map<String, Boolean> codes = new HashMap<String, Boolean>();
        for (PlayerMessage message : mPlayerMessages) {
            if (message.isAcknowledged()) {
                codes.put(message.getCode(), true);
            }
        }
        return Collections.unmodifiableMap(codes);
    }
}
