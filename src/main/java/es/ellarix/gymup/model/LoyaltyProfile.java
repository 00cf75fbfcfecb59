/*
 * Gathers a loyalty card's data as public fields: display strings, the balance, the operation
 * history, the current level alongside all levels, progress counts and the next expiry's date and
 * points.
 */
package es.ellarix.gymup.model;

import java.util.Date;
import java.util.List;

public class LoyaltyProfile {
       public String logo;
    public String cardColor;
    public String name;
    public String fullAvatarUrl;
    public int balance;
    /**
     * This list and levels have no initializers, so both are null until assigned.
     */
    public List<LoyaltyOperation> balanceHistoric;
    public LoyaltyLevel currentLevel;
    public int pointsToNextLevel;
    public int accPoints;
    public List<LoyaltyLevel> levels;
    public int maxLevel;
    public Date nextExpirationBalanceDate;
    public int nextExpirationBalancePoints;
    public String myQrUrl;

}
