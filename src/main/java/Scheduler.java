/*
 * Runs one decision step for the computer-controlled side per call to update(). update walks a
 * fixed priority list and returns after acting on the first unmet goal: claim an island of each
 * kind group, build extraction, houses and garrisons, fill colony unit levels, expand, then attack
 * or raid. Colony state lives in enemyColonies as Slot objects. Troop stock, resources, island
 * ownership and fleet targeting are static GameCanvas fields that these methods read and change.
 * Movement takes two calls: sailTo starts a path and sets moving, and a later call that finds that
 * island as the GameCanvas fleet target clears moving and acts there.
 */
import java.util.Vector;

public final class Scheduler {
   /**
    * Colonies of this side in the order they were added. lastDone searches it from the end;
    * findBelowCost and findUnfinished search from the start.
    */
   public static Vector enemyColonies = new Vector();

   /**
    * Pixel position of the flag cell of the island chosen by the last sailTo.
    */
   static int targetX, targetY;
   /**
    * Island index last passed to sailTo, used to skip recomputing a path still being followed; set
    * to -1 by the -100 stop request.
    */
   static int lastTarget = 0;
   public static boolean moving = false;
   /**
    * Start of the 30-second wait checked by isIntervalElapsed, taken when the class is loaded.
    */
   public static long startTime =  System.currentTimeMillis();

   static void update() {
      // Colonisation phase. Groups are claimed in the order 1, 0, 2, 3. Once the fleet is at the
      // island, 4 type-0 units are moved for group 1 and 2 for the others.
      if (!hasType(1)) {
         applyOrSelectCost(1, 4);
         return;
      }

      if (!hasType(0)) {
         applyOrSelectCost(0, 2);
         return;
      }

      if (!hasType(2)) {
         applyOrSelectCost(2, 2);
         return;
      }

      if (!hasType(3)) {
         applyOrSelectCost(3, 2);
         return;
      }

      // Each colony lacking done[3] tries one extraction build. The step returns even when nothing
      // was affordable, so later goals wait until every colony has one.
      if (!allDone(3)) {
         for (int i = 0; i < enemyColonies.size(); i++) {
            Slot u;
            if (!(u = (Slot)enemyColonies.elementAt(i)).done[3]) {
               buildExtraction(u);
            }
         }
         return;
      }

      // Houses are placed only on kind 0 or 1 islands, each colony in turn while build cost 1
      // stays affordable.
      if (!allRequiredDone(0)) {
         for (int i = 0; i < enemyColonies.size(); i++) {
            Slot u = (Slot)enemyColonies.elementAt(i);
            if (GameCanvas.islandKinds[u.index] == 0 || GameCanvas.islandKinds[u.index] == 1) {
               if (!u.done[0]) {
                  if (ColonyScreen.canAfford(1, GameCanvas.enemyResources, ColonyScreen.buildCosts)) {
                     ColonyScreen.payCost(1, GameCanvas.enemyResources, ColonyScreen.buildCosts);
                     GameCanvas.placeHouses(u.index, true);
                     u.done[0] = true;
                  }
               }
            }
         }
         return;
      }

      // Strict mode asks for type 0 at full island capacity rather than half.
      if (!allCanAfford(0, true)) {
         fillOrSelect(0, 0, true);
         return;
      }

      // Expansion caps: a group 1 island while below 6 colonies, then a group 0 island while below
      // 8.
      if (!noFreeIsland() && enemyColonies.size() < 6) {
         if (findNearestIsland(1, true) != -1) {
            applyOrSelect(1);
            return;
         }
      }

      if (!noFreeIsland() && enemyColonies.size() < 8) {
         if (findNearestIsland(0, true) != -1) {
            applyOrSelect(0);
            return;
         }
      }

      if (!allRequiredDone(4)) {
         buildGarrison();
         return;
      }

      if (!allCanAfford(1, false)) {
         fillOrSelect(1, 4, false);
         return;
      }

      // Attack branch, used after 30 s while a free island remains and the other side has
      // colonies. Once stock minimums are met it attacks the nearest island with ownership 1;
      // otherwise it tops up the first short stock type.
      if (isIntervalElapsed() && !noFreeIsland() && GameCanvas.colonies.size() != 0) {
         if (hasAllMinimums()) {
            int i = findNearestColony();
            // The attack starts only on a later call, after sailTo has made that island the fleet
            // target.
            if (!GameCanvas.hasFleetTarget || GameCanvas.fleetTargetIndex != i) {
               sailTo(i);
               return;
            }
            moving = false;
            GameCanvas.startAttack(
               GameCanvas.findColonyByIsland(i).levels, 
               GameCanvas.enemyTroops, 
               i
            );
         } else {
            if (GameCanvas.enemyTroops[1] < scaledCost(1)) {
               fillNext(1, 4, false);
               return;
            }
            // Types 2 and 3 are checked only once some colony has done[2].
            if (anyDone(2) && GameCanvas.enemyTroops[2] < scaledCost(2)) {
               fillNext(2, 2, false);
               return;
            }
            if (anyDone(2) && GameCanvas.enemyTroops[3] < scaledCost(3)) {
               fillNext(3, 2, false);
               return;
            }
         }
      } else {
         // Non-attack branch. Academies go on kind 4 islands first, then group 2 islands are
         // claimed up to 10 colonies. Types 2 and 3 are then filled to half capacity, barracks are
         // built and type 4 is filled.
         if (!allRequiredDone(2)) {
            for (int i = 0; i < enemyColonies.size(); i++) {
               Slot u = (Slot)enemyColonies.elementAt(i);
               if (GameCanvas.islandKinds[u.index] == 4 && !u.done[2]) {
                  if (ColonyScreen.canAfford(3, GameCanvas.enemyResources, ColonyScreen.buildCosts)) {
                     ColonyScreen.payCost(3, GameCanvas.enemyResources, ColonyScreen.buildCosts);
                     GameCanvas.placeAcademy(u.index, true);
                     u.done[2] = true;
                  }
               }
            }
            return;
         }

         if (!noFreeIsland() && enemyColonies.size() < 10) {
            if (findNearestIsland(2, true) != -1) {
               applyOrSelect(2);
               return;
            }
         }

         if (!allCanAfford(2, false)) {
            fillOrSelect(2, 2, false);
            return;
         }

         if (!allCanAfford(3, false)) {
            fillOrSelect(3, 2, false);
            return;
         }

         if (!allRequiredDone(1)) {
            buildBarracks();
            return;
         }

         if (!allCanAfford(4, false)) {
            fillOrSelect(4, 1, false);
            return;
         }

         if (isIntervalElapsed() && !noFreeIsland() && GameCanvas.colonies.size() != 0) {
            if (hasAllMinimums()) {
               int i = findNearestColony();
               if (!GameCanvas.hasFleetTarget || GameCanvas.fleetTargetIndex != i) {
                  sailTo(i);
                  return;
               }
               moving = false;
               GameCanvas.startAttack(
                  GameCanvas.findColonyByIsland(i).levels, 
                  GameCanvas.enemyTroops, 
                  i
               );
            } else {
               if (GameCanvas.enemyTroops[1] < scaledCost(1)) {
                  fillNext(1, 4, false);
                  return;
               }
               if (anyDone(2) && GameCanvas.enemyTroops[2] < scaledCost(2)) {
                  fillNext(2, 2, false);
                  return;
               }
               if (anyDone(2) && GameCanvas.enemyTroops[3] < scaledCost(3)) {
                  fillNext(3, 2, false);
                  return;
               }
               if (anyDone(1) && GameCanvas.enemyTroops[4] < scaledCost(4)) {
                  fillNext(4, 1, false);
                  return;
               }
            }
         } else if (!noFreeIsland()) {
            // With findNearestIsland returning -1 when nothing is free, sailTo receives -1;
            // noFreeIsland() being false means a free island exists, so an island is found.
            int tile = findNearestIsland(-1, true);

            if (GameCanvas.hasFleetTarget && GameCanvas.fleetTargetIndex == tile) {
               moving = false;
               Slot fleet = GameCanvas.getIdleFleet();
               if (GameCanvas.enemyTroops[0] >= 2 && fleet.levels[0] < 10) {
                  GameCanvas.enemyTroops[0] -= 2;
                  fleet.levels[0] += 2;
               }
            } else {
               sailTo(tile);
               return;
            }
         } else if (!allIslandsEnemy()) {
            if (hasEnoughResources(false)) {
               Slot target = findWeakestColony();

               if (GameCanvas.hasFleetTarget && GameCanvas.fleetTargetIndex == target.index) {
                  moving = false;
                  // A colony with no units of types 1 to 4 is removed directly instead of fought.
                  if (GameCanvas.findColonyByIsland(target.index).levels[1] + 
                      GameCanvas.findColonyByIsland(target.index).levels[2] + 
                      GameCanvas.findColonyByIsland(target.index).levels[3] + 
                      GameCanvas.findColonyByIsland(target.index).levels[4] > 0) {
                     GameCanvas.startAttack(
                        GameCanvas.findColonyByIsland(target.index).levels, 
                        GameCanvas.enemyTroops, 
                        target.index
                     );
                  } else {
                     GameCanvas.removeColony(GameCanvas.fleetTargetIndex);
                  }
               } else {
                  sailTo(target.index);
                  return;
               }
            } else {
               // Not strong enough yet: restock types 1, 2 and 3, in that order.
               if (GameCanvas.enemyTroops[1] < scaledCost(1)) {
                  fillNext(1, 4, false);
                  return;
               }
               if (GameCanvas.enemyTroops[2] < scaledCost(2)) {
                  fillNext(2, 2, false);
                  return;
               }
               if (GameCanvas.enemyTroops[3] < scaledCost(3)) {
                  fillNext(3, 2, false);
                  return;
               }
            }
         }
      }
   }

   /**
    * findUnfinished may return null; this is only reached while allRequiredDone(4) is false, so
    * some slot whose kind allows building 4 still lacks done[4].
    */
   private static void buildGarrison() {
      Slot u = findUnfinished(4);

      if (ColonyScreen.canAfford(5, GameCanvas.enemyResources, ColonyScreen.buildCosts)) {
         ColonyScreen.payCost(5, GameCanvas.enemyResources, ColonyScreen.buildCosts);
         GameCanvas.placeGarrison(u.index, false, true);
         u.done[4] = true;
      }
   }

   /**
    * Compares the time elapsed since startTime with 30 000 ms, so the result stays true once
    * reached unless startTime is changed.
    */
   private static boolean isIntervalElapsed() {
      int interval = 30000; // 30 s

      if (System.currentTimeMillis() - startTime >= interval) {
         return true;
      }
      return false;
   }

   /**
    * Same two-call move as applyOrSelectCost with a fixed cost of 2, but with no fallback for a
    * missing island; callers check findNearestIsland first.
    */
   private static void applyOrSelect(int type) {
      int tile = findNearestIsland(type, true);

      if (GameCanvas.hasFleetTarget && GameCanvas.fleetTargetIndex == tile) {
         moving = false;
         Slot fleet = GameCanvas.getIdleFleet();
         if (GameCanvas.enemyTroops[0] >= 2 && fleet.levels[0] < 10) {
            GameCanvas.enemyTroops[0] -= 2;
            fleet.levels[0] += 2;
         }
      } else {
         sailTo(tile);
      }
   }

   /**
    * Heads for the nearest free island of the group. Once it is the fleet target, cost type-0
    * units move onto the idle fleet if stock allows and the fleet holds fewer than 10; e.g. fleet
    * 8 and cost 4 give 12. With no such island, fallbackOne runs unless every island has ownership
    * 2.
    */
   private static void applyOrSelectCost(int type, int cost) {
      int tile;

      if ((tile = findNearestIsland(type, true)) == -1) {
         if (!allIslandsEnemy()) {
            fallbackOne(type);
            return;
         }

         new StringBuffer().append("ostr net").append(type).toString();
         return;
      }

      if (GameCanvas.hasFleetTarget && GameCanvas.fleetTargetIndex == tile) {
         moving = false;
         Slot fleet = GameCanvas.getIdleFleet();
         if (GameCanvas.enemyTroops[0] >= cost && fleet.levels[0] < 10) {
            GameCanvas.enemyTroops[0] -= cost;
            fleet.levels[0] += cost;
         }
      } else {
         sailTo(tile);
      }
   }

   /**
    * Required stock for a type: enemy colonies with the capacity building times storage per colony.
    */
   private static int scaledCost(int type) {
      return GameCanvas.countWithBuilding(enemyColonies, ColonyScreen.capacityLevels[type]) * 
         ColonyScreen.storageCapacity[type];
   }

   /**
    * The non-strict level is half the island capacity, rounded down, e.g. capacity 9 gives 4.
    */
   private static int requiredLevel(Slot u, int type, boolean strict) {
      if (strict) {
         return GameCanvas.getIslandCapacity(u, type, enemyColonies);
      } else {
         return GameCanvas.getIslandCapacity(u, type, enemyColonies) >> 1;
      }
   }

   /**
    * The empty if bodies mean that with every enemy resource above the threshold the method falls
    * through, returning false in the first case and checking per-type stock in the second.
    */
   private static boolean hasEnoughResources(boolean early) {
      if (early) {
         if (GameCanvas.enemyTroops[1] + 
             GameCanvas.enemyTroops[2] + 
             GameCanvas.enemyTroops[3] > 1) {
            return true;
         }
         return false;
      }

      // With any of types 1 to 3 below 10, true needs some resource at 150 or below and a combined
      // stock above 1; e.g. stocks 5, 0, 0 with resource 0 at 120 give true.
      if (GameCanvas.enemyTroops[1] < 10 || 
         GameCanvas.enemyTroops[2] < 10 || 
         GameCanvas.enemyTroops[3] < 10) {
         if (GameCanvas.enemyResources[0] > 150 && 
            GameCanvas.enemyResources[1] > 150 && 
            GameCanvas.enemyResources[2] > 150 && 
            GameCanvas.enemyResources[3] > 150) {
         } else {
            if (GameCanvas.enemyTroops[1] + 
               GameCanvas.enemyTroops[2] + 
               GameCanvas.enemyTroops[3] > 1) {
               return true;
            }
         }
         return false;
      } else {
         // With all three at 10 or more, any resource at 300 or below gives true. Otherwise every
         // stock type from 1 upward must reach its scaled cost.
         if (GameCanvas.enemyResources[0] > 300 && 
            GameCanvas.enemyResources[1] > 300 && 
            GameCanvas.enemyResources[2] > 300 && 
            GameCanvas.enemyResources[3] > 300) {
         } else {
            return true;
         }
      }

      for (int i = 1; i < GameCanvas.enemyTroops.length; i++) {
         if (GameCanvas.enemyTroops[i] < 
            GameCanvas.countWithBuilding(enemyColonies, ColonyScreen.capacityLevels[i]) * 
            ColonyScreen.storageCapacity[i]) {
            return false;
         }
      }
      
      return true;
   }

   /**
    * Type 1 stock must reach scaledCost(1). Types 2 and 3 are required too only once some colony
    * has done[2]; type 4 is not checked here.
    */
   private static boolean hasAllMinimums() {
      if (GameCanvas.enemyTroops[1] >= scaledCost(1)) {
         if (anyDone(2)) {
            if (GameCanvas.enemyTroops[2] >= scaledCost(2)) {
               if (GameCanvas.enemyTroops[3] >= scaledCost(3)) {
                  return true;
               }
            }
         } else {
            return true;
         }
      }
      return false;
   }

   /**
    * First step of the chain used when no free island of the wanted group exists. While type 1
    * stock is below 10, it buys type 1 at the newest colony with done[1] when resources 0 and 1
    * exceed 100, or builds barracks if a group 3 colony exists. Otherwise it passes to
    * fallbackTwo.
    */
   private static void fallbackOne(int type) {
      if (GameCanvas.enemyTroops[1] < 10) {
         if (anyDone(1)) {
            if (GameCanvas.enemyResources[0] > 100 && 
               GameCanvas.enemyResources[1] > 100) {
               fillNext(1, 1, false);
               return;
            } else {
               fallbackTwo(type);
            }
            return;
         }
         if (hasType(3)) {
            if (ColonyScreen.canAfford(2, GameCanvas.enemyResources, ColonyScreen.buildCosts)) {
               buildBarracks();
               return;
            } else {
               fallbackTwo(type);
            }
            return;
         }
      }

      fallbackTwo(type);
   }

   /**
    * Same pattern for type 2: buy at the newest colony with done[2] when resources 2 and 1 exceed
    * 100, or build academies if a group 0 colony exists, else fallbackThree.
    */
   private static void fallbackTwo(int type) {
      if (GameCanvas.enemyTroops[2] < 10) {
         if (anyDone(2)) {
            if (GameCanvas.enemyResources[2] > 100 && 
               GameCanvas.enemyResources[1] > 100) {
               fillNext(2, 2, false);
            } else {
               fallbackThree(type);
            }
            return;
         }
         if (hasType(0)) {
            if (ColonyScreen.canAfford(3, GameCanvas.enemyResources, ColonyScreen.buildCosts)) {
               buildAcademies();
            } else {
               fallbackThree(type);
            }
            return;
         }
      }

      fallbackThree(type);
   }

   /**
    * Last fallback. With 10 or more type 3 units and any stock of types 1 to 3, it sails to the
    * nearest island of the group not owned with value 2, then attacks it or removes it if it has
    * no units. With fewer, it buys type 3 or builds academies when resources allow, else makes the
    * same move with the stock it has.
    */
   private static void fallbackThree(int type) {
      if (GameCanvas.enemyTroops[3] >= 10) {
         if (GameCanvas.enemyTroops[1] + 
             GameCanvas.enemyTroops[2] + 
             GameCanvas.enemyTroops[3] > 0) {
            int i;

            // firstRound false lets islands with ownership 1 qualify, so the target can be an
            // existing colony of the other side.
            i = findNearestIsland(type, false);

            if (GameCanvas.hasFleetTarget && GameCanvas.fleetTargetIndex == i) {
               moving = false;

               if (GameCanvas.findColonyByIsland(i).levels[1] + 
                   GameCanvas.findColonyByIsland(i).levels[2] + 
                   GameCanvas.findColonyByIsland(i).levels[3] + 
                   GameCanvas.findColonyByIsland(i).levels[4] > 0) {
                  GameCanvas.startAttack(
                     GameCanvas.findColonyByIsland(i).levels, 
                     GameCanvas.enemyTroops, 
                     i
                  );
               } else {
                  GameCanvas.removeColony(GameCanvas.fleetTargetIndex);
               }
               return;
            } else {
               sailTo(i);
               return;
            }
         } else {
            return;
         }
      } else {
         if (anyDone(2)) {
            if (GameCanvas.enemyResources[2] > 300 && 
               GameCanvas.enemyResources[1] > 100 && 
               GameCanvas.enemyResources[3] > 150) {
               fillNext(3, 2, false);
               return;
            } else {
               if (GameCanvas.enemyTroops[1] + 
                   GameCanvas.enemyTroops[2] + 
                   GameCanvas.enemyTroops[3] > 0) {
                  int i;

                  i = findNearestIsland(type, false);

                  if (!GameCanvas.hasFleetTarget || GameCanvas.fleetTargetIndex != i) {
                     sailTo(i);
                     return;
                  }
                  moving = false;
                  if (GameCanvas.findColonyByIsland(i).levels[1] + 
                      GameCanvas.findColonyByIsland(i).levels[2] + 
                      GameCanvas.findColonyByIsland(i).levels[3] + 
                      GameCanvas.findColonyByIsland(i).levels[4] > 0) {
                     GameCanvas.startAttack(
                        GameCanvas.findColonyByIsland(i).levels, 
                        GameCanvas.enemyTroops, 
                        i
                     );
                  } else {
                     GameCanvas.removeColony(GameCanvas.fleetTargetIndex);
                  }
                  return;
               }
            }
         } else {
            if (hasType(0)) {
               if (ColonyScreen.canAfford(3, GameCanvas.enemyResources, ColonyScreen.buildCosts)) {
                  buildAcademies();
                  return;
               } else {
                  if (GameCanvas.enemyTroops[1] + 
                      GameCanvas.enemyTroops[2] + 
                      GameCanvas.enemyTroops[3] > 0) {
                     int i;

                     i = findNearestIsland(type, false);

                     if (GameCanvas.hasFleetTarget && GameCanvas.fleetTargetIndex == i) {
                        moving = false;
                        if (GameCanvas.findColonyByIsland(i).levels[1] + 
                            GameCanvas.findColonyByIsland(i).levels[2] + 
                            GameCanvas.findColonyByIsland(i).levels[3] + 
                            GameCanvas.findColonyByIsland(i).levels[4] > 0) {
                           GameCanvas.startAttack(
                              GameCanvas.findColonyByIsland(i).levels, 
                              GameCanvas.enemyTroops, 
                              i
                           );
                        } else {
                           GameCanvas.removeColony(GameCanvas.fleetTargetIndex);
                        }
                     } else {
                        sailTo(i);
                     }
                     return;
                  } else {
                     return;
                  }
               }
            } else {
               if (GameCanvas.enemyTroops[1] + 
                   GameCanvas.enemyTroops[2] + 
                   GameCanvas.enemyTroops[3] > 0) {
                  int i;

                  i = findNearestIsland(type, false);

                  if (GameCanvas.hasFleetTarget && GameCanvas.fleetTargetIndex == i) {
                     moving = false;
                     if (GameCanvas.findColonyByIsland(i).levels[1] + 
                         GameCanvas.findColonyByIsland(i).levels[2] + 
                         GameCanvas.findColonyByIsland(i).levels[3] + 
                         GameCanvas.findColonyByIsland(i).levels[4] > 0) {
                        GameCanvas.startAttack(
                           GameCanvas.findColonyByIsland(i).levels, 
                           GameCanvas.enemyTroops, 
                           i
                        );
                     } else {
                        GameCanvas.removeColony(GameCanvas.fleetTargetIndex);
                     }
                  } else {
                     sailTo(i);
                  }
                  return;
               } else {
                  return;
               }
            }
         }
      }
   }

   /**
    * Tries every kind 4 colony lacking done[2], paying build cost 3 for each while it stays
    * affordable.
    */
   private static void buildAcademies() {
      for (int k = 0; k < enemyColonies.size(); k++) {
         Slot u = (Slot)enemyColonies.elementAt(k);
         if (GameCanvas.islandKinds[u.index] == 4 && !u.done[2]) {
            if (ColonyScreen.canAfford(3, GameCanvas.enemyResources, ColonyScreen.buildCosts)) {
               ColonyScreen.payCost(3, GameCanvas.enemyResources, ColonyScreen.buildCosts);
               GameCanvas.placeAcademy(u.index, true);
               u.done[2] = true;
            }
         }
      }
   }

   /**
    * Same as buildAcademies, for barracks on kind 3 colonies with build cost 2.
    */
   private static void buildBarracks() {
      for (int k = 0; k < enemyColonies.size(); k++) {
         Slot u = (Slot)enemyColonies.elementAt(k);
         if (GameCanvas.islandKinds[u.index] == 3 && !u.done[1]) {
            if (ColonyScreen.canAfford(2, GameCanvas.enemyResources, ColonyScreen.buildCosts)) {
               ColonyScreen.payCost(2, GameCanvas.enemyResources, ColonyScreen.buildCosts);
               GameCanvas.placeBarracks(u.index, true);
               u.done[1] = true;
            }
         }
      }
   }

   /**
    * First colony lacking the building whose kind allows it according to buildingAvailable, or
    * null.
    */
   private static Slot findUnfinished(int type) {
      for (int i = 0; i < enemyColonies.size(); i++) {
         Slot u;
         if (!(u = (Slot)enemyColonies.elementAt(i)).done[type] && ColonyScreen.buildingAvailable[type][u.kind]) {
            return u;
         }
      }
      return null;
   }

   private static boolean anyDone(int type) {
      for (int i = 0; i < enemyColonies.size(); i++) {
         if (((Slot)enemyColonies.elementAt(i)).done[type]) {
            return true;
         }
      }
      return false;
   }

   /**
    * True on an empty list, whereas anyDone is false on one.
    */
   private static boolean allDone(int type) {
      for (int i = 0; i < enemyColonies.size(); i++) {
         if (!((Slot)enemyColonies.elementAt(i)).done[type]) {
            return false;
         }
      }
      return true;
   }

   /**
    * Only colonies whose kind allows the building count, so an empty list or no eligible kind
    * gives true.
    */
   private static boolean allRequiredDone(int type) {
      for (int i = 0; i < enemyColonies.size(); i++) {
         if (ColonyScreen.buildingAvailable[type][((Slot)enemyColonies.elementAt(i)).kind] &&
            !((Slot)enemyColonies.elementAt(i)).done[type]) {
            return false;
         }
      }
      return true;
   }

   /**
    * Ownership value 0 counts as free; a single free island makes this false.
    */
   public static boolean noFreeIsland() {
      for (int i = 0; i < GameCanvas.islandIds.length; i++) {
         if (GameCanvas.islandOwned[i] == 0) {
            return false;
         }
      }
      return true;
   }

   private static boolean allIslandsEnemy() {
      for (int i = 0; i < GameCanvas.islandIds.length; i++) {
         if (GameCanvas.islandOwned[i] != 2) {
            return false;
         }
      }
      return true;
   }

   /**
    * Scores each colony as levels[1] + 3*levels[2] + 8*levels[3] + 50*levels[4] and keeps the
    * lowest, the earlier one on ties; e.g. levels 5, 1, 0, 0 score 8, below one type-4 unit at 50.
    * Returns null when there are no colonies.
    */
   private static Slot findWeakestColony() {
      Slot u = null;

      if (GameCanvas.colonies.size() > 0) {
         u = (Slot)GameCanvas.colonies.elementAt(0);

         for (int i = 0; i < GameCanvas.colonies.size(); i++) {
            Slot u2 = (Slot)GameCanvas.colonies.elementAt(i);
            int cost1 = u.levels[1] * 1 + u.levels[2] * 3 + 
               u.levels[3] * 8 + u.levels[4] * 50;
            int cost2 = u2.levels[1] * 1 + u2.levels[2] * 3 +
               u2.levels[3] * 8 + u2.levels[4] * 50;

            if (cost2 < cost1) {
               u = u2;
            }
         }
      }

      return u;
   }

   /**
    * Picks the first colony below its required level. If it lacks the flagType building, stock is
    * carried there when it covers the requirement (sail, then fillFrom on arrival); otherwise
    * fillNext restocks. If the building exists, units are bought directly with fillLevel.
    */
   private static void fillOrSelect(int type, int flagType, boolean strict) {
      Slot u;

      if (!(u = findBelowCost(type, strict)).done[flagType]) {
         if (GameCanvas.enemyTroops[type] >= requiredLevel(u, type, strict)) {
            if (GameCanvas.hasFleetTarget && GameCanvas.fleetTargetIndex == u.index) {
               if (u != null) {
                  fillFrom(u, type, strict);
               }
               return;
            }
            if (u != null) {
               sailTo(u.index);
            }
            return;
         }
         fillNext(type, flagType, strict);
         return;
      }
      fillLevel(u, u.done[flagType], type, strict);
   }

   /**
    * Works on the newest colony with the flagType building. A colony already at its required level
    * is visited and its surplus moved back into stock by reduceLevel; otherwise units are bought
    * there.
    */
   private static void fillNext(int type, int flagType, boolean strict) {
      Slot u;

      if ((u = lastDone(flagType)).levels[type] >= requiredLevel(u, type, strict)) {
         if (!GameCanvas.hasFleetTarget || GameCanvas.fleetTargetIndex != u.index) {
            sailTo(u.index);
            return;
         }
         reduceLevel(u, type);
         return;
      }

      fillLevel(u, u.done[flagType], type, strict);
   }

   /**
    * True when every colony reaches requiredLevel for the type, and also on an empty list.
    */
   private static boolean allCanAfford(int type, boolean strict) {
      for (int i = 0; i < enemyColonies.size(); i++) {
         if (((Slot)enemyColonies.elementAt(i)).levels[type] < 
             requiredLevel((Slot)enemyColonies.elementAt(i), type, strict)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Kinds 0 and 1 both map to group 1 and kind 4 to group 0; the same mapping is repeated in
    * findNearestIsland.
    */
   private static boolean hasType(int expected) {
      int cur = 0;
      for (int i = 0; i < enemyColonies.size(); i++) {
         switch (((Slot)enemyColonies.elementAt(i)).kind) {
            case 0:
               cur = 1;
               break;
            case 1:
               cur = 1;
               break;
            case 2:
               cur = 2;
               break;
            case 3:
               cur = 3;
               break;
            case 4:
               cur = 0;
               break;
         }

         if (cur == expected) {
            return true;
         }
      }
      return false;
   }

   /**
    * Manhattan distance in 16-wide grid cells between the enemy ship's cell and island id.
    */
   private static int tileDistance(int id) {
      int i1, j1;
      i1 = GameCanvas.cellIndex(GameCanvas.enemyWorldX, GameCanvas.enemyWorldY);
      j1 = i1 % 16;
      i1 /= 16;
      int i2, j2;
      i2 = id % 16;
      j2 = id / 16;
      // E.g. ship cell 35 (row 2, column 3) and id 50 (row 3, column 2) give 1 + 1 = 2.
      return Math.abs(j1 - i2) + Math.abs(i1 - j2);
   }

   /**
    * Returns an index into the island arrays, not an island id, or -1. Distance is tested before
    * eligibility, so the first eligible island sets best and only strictly closer eligible ones
    * replace it. firstRound accepts only free islands, otherwise any not owned with value 2; type
    * -1 accepts every group.
    */
   private static int findNearestIsland(int type, boolean firstRound) {
      int best = -1;
      int cur = 0;

      for (int i = 0; i < GameCanvas.islandIds.length; i++) {
         switch (GameCanvas.islandKinds[i]) {
            case 0:
               cur = 1;
               break;
            case 1:
               cur = 1;
               break;
            case 2:
               cur = 2;
               break;
            case 3:
               cur = 3;
               break;
            case 4:
               cur = 0;
               break;
         }

         if (best == -1 || tileDistance(GameCanvas.islandIds[i]) < 
            tileDistance(GameCanvas.islandIds[best])) {
            if (GameCanvas.islandOwned[i] == 0 || 
               (!firstRound && GameCanvas.islandOwned[i] != 2)) {
               if (cur == type || type == -1) {
                  best = i;
               }
            }
         }
      }

      return best;
   }

   /**
    * Nearest island with ownership 1, using the same tie rule as findNearestIsland; -1 if none.
    */
   private static int findNearestColony() {
      int best = -1;
      for (int i = 0; i < GameCanvas.islandIds.length; i++) {
         if (best == -1 || tileDistance(GameCanvas.islandIds[i]) < 
            tileDistance(GameCanvas.islandIds[best])) {
            if (GameCanvas.islandOwned[i] == 1) {
               best = i;
            }
         }
      }

      return best;
   }

   /**
    * Searches from the end, so the most recently added colony with done[type] wins; null if none.
    */
   private static Slot lastDone(int type) {
      for (int i = enemyColonies.size() - 1; i >= 0; i--) {
         if (((Slot)enemyColonies.elementAt(i)).done[type]) {
            return (Slot)enemyColonies.elementAt(i);
         }
      }
      return null;
   }

   /**
    * Repeated calls with the same target return early while moveTargetIndex is still below
    * Map.tiles.length. The value -100 stops movement instead of sailing.
    */
   private static void sailTo(int selection) {
      if (Map.tiles != null) {
         if (selection == lastTarget && 
             GameCanvas.moveTargetIndex < Map.tiles.length) {
            return;
         }
      }

      if (selection == -100) {
         moving = false;
         lastTarget = -1;
         return;
      }

      moving = true;
      lastTarget = selection;
      // Flag cells are packed as row*128+column and turned into pixels with 16-pixel tiles.
      targetX = (GameCanvas.islandFlagCells[lastTarget] % 128) * 16;
      targetY = (GameCanvas.islandFlagCells[lastTarget] / 128) * 16;
      // The path runs between the cells of the ship's pixel position and the target pixel; e.g.
      // flag cell 300 gives the target (704, 32).
      Map.findPath(GameCanvas.cellIndex(GameCanvas.enemyWorldX, GameCanvas.enemyWorldY), 
         GameCanvas.cellIndex(targetX, targetY),
         GameCanvas.tileKinds, 16, 16);
      // Restarts the step counter that the early return above compares with Map.tiles.length.
      GameCanvas.moveTargetIndex = 1;
   }

   /**
    * Buys units at unitCosts one at a time until the required level is reached or the next unit is
    * unaffordable. Callers pass the slot's done flag as notFirst, and false buys nothing.
    */
   private static void fillLevel(Slot u, boolean notFirst, int type, boolean strict) {
      if (notFirst) {
         while (u.levels[type] < requiredLevel(u, type, strict)) {
            if (ColonyScreen.canAfford(type, GameCanvas.enemyResources, ColonyScreen.unitCosts)) {
               ColonyScreen.payCost(type, GameCanvas.enemyResources, ColonyScreen.unitCosts);
               u.levels[type]++;
            } else {
               break;
            }
         }
      }
   }

   /**
    * Moves units from the slot back into stock until stock reaches scaledCost(type). The slot is
    * never taken below 10 for type 0, 2 for type 4 or 4 otherwise; e.g. slot 7 with floor 4 and a
    * stock short by 5 moves 3.
    */
   private static void reduceLevel(Slot u, int type) {
      int min;

      min = type == 0 ? 10 : (type == 4 ? 2 : 4);

      while (GameCanvas.enemyTroops[type] < scaledCost(type)) {
         if (u.levels[type] > min) {
            u.levels[type]--;
            GameCanvas.enemyTroops[type]++;
         } else {
            break;
         }
      }
   }

   /**
    * First colony below its required level, or null when all meet it.
    */
   private static Slot findBelowCost(int type, boolean strict) {
      for (int i = 0; i < enemyColonies.size(); i++) {
         Slot u;
         if ((u = (Slot)enemyColonies.elementAt(i)).levels[type] < requiredLevel(u, type, strict)) {
            return u;
         }
      }
      return null;
   }

   /**
    * Moves stock from enemyTroops onto the slot one by one, stopping when stock hits zero.
    */
   private static void fillFrom(Slot u, int type, boolean strict) {
      while (u.levels[type] < requiredLevel(u, type, strict)) {
         if (GameCanvas.enemyTroops[type] > 0) {
            u.levels[type]++;
            GameCanvas.enemyTroops[type]--;
         } else {
            break;
         }
      }
   }

   /**
    * Build cost index 4 pays for extraction, and done[3] is set only when the payment happens.
    */
   private static void buildExtraction(Slot u) {
      if (ColonyScreen.canAfford(4, GameCanvas.enemyResources, ColonyScreen.buildCosts)) {
         ColonyScreen.payCost(4, GameCanvas.enemyResources, ColonyScreen.buildCosts);
         GameCanvas.placeExtraction(u.index, true);
         u.done[3] = true;
      }
   }
}
