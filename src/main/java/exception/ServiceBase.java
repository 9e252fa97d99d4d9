package exception;

import gb.k0_2;
import gb.o1_2;

import za.g_2;

public abstract class ServiceBase extends o1_2 implements k0_2{

    private ServiceBase() {
    }
     /**
      * contextHolder is not kept; construction always goes through the private constructor.
      */
     public ServiceBase(g_2 contextHolder) {
         this();
     }

}
