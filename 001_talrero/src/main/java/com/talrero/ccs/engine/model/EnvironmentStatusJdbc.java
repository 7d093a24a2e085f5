/*
 * Builds a per-environment summary. It loads every environment, queries that environment's state
 * rows one environment at a time, and folds three named states into boolean flags. Environments
 * keep the order that EnvironmentJdbc.getEnvironments returns. A state that is missing for an
 * environment reads as false.
 */
package com.talrero.ccs.engine.model;

import com.talrero.ccs.common.Environment;
import com.talrero.ccs.common.EnvironmentState;
import com.talrero.ccs.common.EnvironmentStatus;
import com.talrero.optimize.logging.Level;
import com.talrero.optimize.logging.LoggingUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class EnvironmentStatusJdbc
{

    /**
     * Retrieves the environment status list.
     * 
     * @param connection
     * @return environment status list
     * @throws Exception
     */
    static public List<EnvironmentStatus> getEnvironmentStatus(Connection connection) throws Exception
    {
        ArrayList<EnvironmentStatus> list = new ArrayList<EnvironmentStatus>();

        // Retrieve environments
        // ----------------------------------------------------------------------------------

        LoggingUtil.log(EnvironmentStatusJdbc.class, Level.DEBUG, "retrieving list of environments");
        List<Environment> environments = EnvironmentJdbc.getEnvironments(connection);

        // Get states and build up
        // ----------------------------------------------------------------------------------

        for (Environment environment : environments)
        {
            List<EnvironmentState> states = EnvironmentJdbc.getEnvironmentStates(connection,
                    environment.getID());

            EnvironmentStatus status = new EnvironmentStatus();
            status.setID(environment.getID());
            status.setName(environment.getName());
            status.setDescription(environment.getDescription());
            status.setConfigured(getState(states, "Configured"));
            // The "Validated" state feeds the installed flag.
            status.setInstalled(getState(states, "Validated"));
            status.setDeployed(getState(states, "Deployed"));

            list.add(status);
        }

        return list;
    }

    /**
     * Returns the active flag of the first state whose name matches exactly, with case counted.
     * Later states with the same name are ignored, and no match gives false.
     */
    static private boolean getState(List<EnvironmentState> states, String name)
    {
        for (EnvironmentState state : states)
        {
            if (state.getName().equals(name)) return state.isActive();
        }

        return false;
    }
}
