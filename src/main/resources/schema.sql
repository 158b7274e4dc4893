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
CREATE TABLE chroniques_analyses (codefraction varchar, codemethode varchar, codeparametre varchar, codeunite varchar);
CREATE TABLE qualitometres_points_operations (protocolebiologique integer, supportbiologique integer);
CREATE TABLE qualitometres_points_operations_env (methode integer, parametre integer, unite varchar);
CREATE TABLE qualitometres_operations_resultats (codeparametre integer, codeunite varchar);
CREATE TABLE qualitometres_listes (codetaxon varchar, codeunite integer);

-- Stations, their networks and their contributors
CREATE TABLE stations (id serial PRIMARY KEY, typestation varchar, code varchar, nom varchar, codemasseeau varchar, idbassinversant integer);
CREATE TABLE stations_reseaux (idstation integer, codereseau integer);
CREATE TABLE stations_intervenants (idstation integer, codeintervenant integer);

-- Units
CREATE TABLE analyses_unites (code varchar PRIMARY KEY, nom varchar, symbole varchar, statut varchar, datecreation timestamp,
  datemodification timestamp, auteur varchar, commentaires varchar, nominternational varchar, codesinternes varchar, actif varchar);

-- Cities
CREATE TABLE communes (codecommune varchar PRIMARY KEY, nom varchar, codepays varchar, x double precision, y double precision,
  typeprojection integer, email varchar, telephone varchar, population integer, agencebassin integer);
