/*
 * Holds one client's account details as a fixed set of values: a key, name, organisation flag and
 * name, agent flag, phone and bonus. All fields are final and set only by the constructor, which
 * stores each argument as given, nulls included, without checks.
 */
package ru.ixsalia.structures;

public class User {

    private final String key;
    private final String clientName;
    private final boolean orgClient;
    private final String orgName;
    private final boolean agent;
    private final String phone;
    private final String bonus;

    public User(String key, String clientName, boolean orgClient, String orgName, boolean agent, String phone, String bonus) {
        this.key = key;
        this.clientName = clientName;
        this.orgClient = orgClient;
        this.orgName = orgName;
        this.agent = agent;
        this.phone = phone;
        this.bonus = bonus;
    }

    public String getKey() {
        return key;
    }

    public String getClientName() {
        return clientName;
    }

    public boolean isOrgClient() {
        return orgClient;
    }

    public String getOrgName() {
        return orgName;
    }

    public boolean isAgent() {
        return agent;
    }

    public String getPhone() {
        return phone;
    }

    public String getBonus() {
        return bonus;
    }
}
