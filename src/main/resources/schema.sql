-- Schema of the referential service: the plainest tables and columns that the code's SQL and parsers name.

-- Global parameters and users
CREATE TABLE parametres_sieau (parametre varchar NOT NULL, module varchar NOT NULL, valeur varchar, datemaj timestamp, loginmaj varchar, PRIMARY KEY (parametre, module));
CREATE TABLE utilisateurs (login varchar PRIMARY KEY, admin varchar);

-- Sandre referential register and code lists
CREATE TABLE referentiels_sandre (code varchar PRIMARY KEY, nom varchar, statut varchar, datemaj timestamp, version varchar, utilisateur varchar);
INSERT INTO referentiels_sandre(code) VALUES ('COMMUNES'), ('INTERVENANTS'), ('FRACTIONS'), ('METHODES'), ('RESEAUX'), ('PARAMETRES'),
  ('GROUPEPARAMETRES'), ('SUPPORTS'), ('TAXONS'), ('UNITES'), ('MASSES_EAUX'), ('BASSINS_VERSANTS');
CREATE TABLE codes_sandre (champ varchar NOT NULL, code integer NOT NULL, libelle varchar, PRIMARY KEY (champ, code));
INSERT INTO codes_sandre(champ, code, libelle) VALUES ('INTERVENANTS.STATUT', 0, 'Proposition'), ('INTERVENANTS.STATUT', 1, 'Provisoire'),
  ('INTERVENANTS.STATUT', 2, 'Validé'), ('INTERVENANTS.STATUT', 3, 'Gelé');

-- Tables where the referentials' codes are used
CREATE TABLE prelevements (codefractionprincipal varchar);
CREATE TABLE chroniques_analyses (codefraction varchar, codemethode varchar, codeparametre varchar, codeunite varchar, codeproducteur integer, codelaboratoire integer, codedeterminateur integer);
CREATE TABLE qualitometres_points_operations (protocolebiologique integer, supportbiologique integer);
CREATE TABLE qualitometres_points_operations_env (methode integer, parametre integer, unite varchar);
CREATE TABLE qualitometres_operations_resultats (codeparametre integer, codeunite varchar);
CREATE TABLE qualitometres_listes (codetaxon varchar, codeunite integer);

-- Stations, their networks and their contributors
CREATE TABLE stations (id serial PRIMARY KEY, typestation varchar, code varchar, nom varchar, codemasseeau varchar, idbassinversant integer);
CREATE TABLE stations_reseaux (idstation integer, codereseau integer);
CREATE TABLE stations_intervenants (idstation integer, codeintervenant integer);

-- Fractions and methods
CREATE TABLE analyses_fractions (code varchar PRIMARY KEY, nom varchar, statut varchar, datecreation timestamp, datemodification timestamp,
  auteur varchar, commentaires varchar, nominternational varchar, nature varchar, codesupport varchar, actif varchar, jobexecutionid bigint);
CREATE TABLE methodes (code varchar PRIMARY KEY, nom varchar, statut varchar, datecreation timestamp, datemaj timestamp, auteur varchar,
  commentaire varchar, actif varchar);
-- Taxons
CREATE TABLE taxons (codetaxon varchar PRIMARY KEY, latinname varchar, statut varchar, creationdate timestamp, updatedate timestamp,
  author varchar, writter varchar, usualname varchar, bibliographicreference varchar, comment varchar, internalcomment varchar,
  elementof varchar, theme double precision, level double precision, actif varchar, othercode1 varchar, refmuseum varchar,
  othercode2 varchar, othercode3 varchar, othercode4 varchar, othercode5 varchar, othercode6 varchar, othercode7 varchar,
  othercode8 varchar, othercode9 varchar, othercode10 varchar, othercode11 varchar, othercode12 varchar, othercode13 varchar,
  othercode14 varchar, omnidiasynonym varchar, teraomnidia varchar, othercode15 varchar, othercode16 varchar, othercode17 varchar,
  macrophytecode varchar, spomnidia varchar, aspe varchar, worms varchar);
-- Networks
CREATE TABLE reseaux (code serial PRIMARY KEY, codesandre varchar, libelle varchar, mnemonique varchar, finalite varchar, commentaire varchar, codegestionnaire integer, loginmaj varchar, datemaj timestamp);
-- Supports
CREATE TABLE analyses_supports (code varchar PRIMARY KEY, nom varchar, statut varchar, datecreation timestamp, datemodification timestamp, auteur varchar, commentaires varchar, nominternational varchar, actif varchar, jobexecutionid bigint);
-- Parameters
CREATE TABLE analyses_parametres (code varchar PRIMARY KEY, nom varchar, statut varchar, datecreation timestamp, datemodification timestamp,
  auteur varchar, libellecourt varchar, libellelong varchar, definition varchar, calcule varchar, typeparam varchar, actif varchar,
  unitereference1 varchar, unitereference2 varchar, unitereference3 varchar, unitereference4 varchar, unitereference5 varchar, unitereference6 varchar);
CREATE TABLE analyses_groupes (id integer PRIMARY KEY, nom varchar, statut varchar, auteur varchar, datecreation timestamp, datemaj timestamp,
  libellecourt varchar, idpere integer);
CREATE TABLE analyses_groupes_parametres (idgroupe integer, codeparametre varchar);
CREATE TABLE analyses_selections (id serial PRIMARY KEY, nom varchar);
CREATE TABLE analyses_selections_parametres (idselection integer, codeparametre varchar);
-- Contributors
CREATE TABLE intervenants (codeintervenant integer PRIMARY KEY, siret varchar, nom varchar, statut varchar, datecreation timestamp, datemiseajour timestamp,
  auteur varchar, mnemonique varchar, complementadresse varchar, rue varchar, lieudit varchar, ville varchar, departement varchar, commentaires varchar,
  domaines integer, email varchar, telephone varchar, codesandre varchar, telephone2 varchar, fax varchar, portable varchar, codecommune varchar,
  codecedex double precision, referencesautres varchar, codepostal varchar, codegestionnaire integer, jobexecutionid bigint, loginmaj varchar,
  datemaj timestamp, horairespublic varchar, horaires varchar, communedeleguee varchar, codepostaldeleguee varchar, x double precision,
  y double precision, projection integer);
CREATE TABLE contacts (codecontact integer PRIMARY KEY, commentaire varchar, raisonsocial varchar, titre varchar, nom varchar, adresse varchar,
  codepostal varchar, codecommune varchar, email varchar, telephone varchar, fax varchar, telportable varchar, jobexecutionid bigint, loginmaj varchar,
  complementadresse varchar, datemaj timestamp);
CREATE TABLE groupes_intervenants (code integer PRIMARY KEY, nom varchar, loginmaj varchar, datemaj timestamp);
CREATE TABLE groupes_intervenants_membres (codegroupe integer, codeintervenant integer);
-- Watermasses and watersheds
CREATE TABLE masses_eaux (code_me varchar PRIMARY KEY, code_europeen varchar, libelle varchar, date_insertion timestamp);
CREATE TABLE masses_eaux_etats (code_me varchar NOT NULL, type_etat varchar NOT NULL, etat varchar, PRIMARY KEY (code_me, type_etat));
CREATE TABLE bassins_versants (id serial PRIMARY KEY, code varchar, nom varchar);
-- Units
CREATE TABLE analyses_unites (code varchar PRIMARY KEY, nom varchar, symbole varchar, statut varchar, datecreation timestamp,
  datemodification timestamp, auteur varchar, commentaires varchar, nominternational varchar, codesinternes varchar, actif varchar);

-- Cities
CREATE TABLE communes (codecommune varchar PRIMARY KEY, nom varchar, codepays varchar, x double precision, y double precision,
  typeprojection integer, email varchar, telephone varchar, population integer, agencebassin integer);
