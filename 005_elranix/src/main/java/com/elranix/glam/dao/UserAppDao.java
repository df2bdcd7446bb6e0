package com.elranix.glam.dao;

import com.elranix.krest.dao.Dao;
import com.elranix.krest.manager.dbo.KrfUserApplication;

/**
 * Data Access Object, for accessing user applications. No additional functionality at present.
 *
 */
public class UserAppDao extends Dao<KrfUserApplication>
{
    // Empty
}
